/* Stand-in (web platform): a page under /app/ui/, rendered from the template beside its class. */
package com.elvevik.api.ui;

public abstract class Page {

	/** The path below /app/ui/. */
	public abstract String getUri();
}
