/* Stand-in (web platform): checks bearer tokens. */
package com.elvevik.api.auth.oauth2;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface OAuth2TokenService {

	/** The token in the Authorization header, if valid for the scope; else throws a {@link ResponseEntityException}. */
	OAuth2Token authenticateRequest(HttpServletRequest request, HttpServletResponse response, String authorization, OAuth2Scope scope);
}
