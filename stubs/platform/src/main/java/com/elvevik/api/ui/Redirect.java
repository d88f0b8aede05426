/* Stand-in (web platform): thrown to send the browser elsewhere. */
package com.elvevik.api.ui;

public abstract class Redirect extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public abstract String getUri();
}
