/* Stand-in (web platform): the login pages. */
package com.elvevik.api.ui;

import jakarta.servlet.http.HttpSession;

public final class AuthenticationPage {

	/** The HTTP session attribute that marks the session's login pages as undecorated. */
	public static final String UNDECORATED = AuthenticationPage.class.getName() + ".undecorated";

	private AuthenticationPage() {
	}

	/** The session's login pages are shown without the site's header and menus (embedded browsers). */
	public static void setUndecorated(HttpSession session) {
		session.setAttribute(UNDECORATED, Boolean.TRUE);
	}
}
