/* Stand-in (web platform): the OAuth 2.0 authorization server. */
package com.elvevik.api.auth.oauth2;

import jakarta.servlet.http.HttpServletRequest;

import java.net.MalformedURLException;
import java.net.URL;

public interface OAuth2AuthorizationService {

	/** Resolves a server path against the scheme, host and port the request came in on. */
	static String resolveUri(HttpServletRequest request, String path) {
		try {
			return new URL(new URL(request.getRequestURL().toString()), path).toExternalForm();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
