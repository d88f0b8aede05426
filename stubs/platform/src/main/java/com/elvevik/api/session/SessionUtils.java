/* Stand-in (web platform): session helpers. */
package com.elvevik.api.session;

import jakarta.servlet.http.HttpServletRequest;

public interface SessionUtils {

	/** A token that requests about the resource must carry. */
	String setupCSRFToken(HttpServletRequest request, String resourceKey);
}
