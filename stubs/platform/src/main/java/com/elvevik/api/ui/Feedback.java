/* Stand-in (web platform): messages shown to the session's user on the next page. */
package com.elvevik.api.ui;

public final class Feedback {

	private Feedback() {
	}

	public static void success(String bundle, String key, Object... args) {
		throw new UnsupportedOperationException("No session: the platform start binds sessions.");
	}

	public static void error(String bundle, String key, Object... args) {
		throw new UnsupportedOperationException("No session: the platform start binds sessions.");
	}
}
