/* Stand-in (web platform): the login pages. */
package com.elvevik.api.ui;

import jakarta.servlet.http.HttpSession;

public final class AuthenticationPage {

	private AuthenticationPage() {
	}

	/** The session's login pages are shown without the site's header and menus (embedded browsers). */
	public static void setUndecorated(HttpSession session) {
		throw new UnsupportedOperationException("No login pages: the platform start provides them.");
	}
}
