/* Stand-in (web platform): OAuth 2.0 responses. */
package com.elvevik.api.auth.oauth2;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public final class OAuth2Response {

	private OAuth2Response() {
	}

	/** Asks the client for a bearer token (RFC 6750 section 3). */
	public static void authenticateResponse(HttpServletResponse response, String realm) throws IOException {
		response.setHeader("WWW-Authenticate", "Bearer realm=\"" + realm + "\"");
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}
}
