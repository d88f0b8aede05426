/* Stand-in (web platform): a redirect to a URI. */
package com.elvevik.api.ui;

public class UriRedirect extends Redirect {

	private static final long serialVersionUID = 1L;

	private final String uri;

	public UriRedirect(String uri) {
		this.uri = uri;
	}

	@Override
	public String getUri() {
		return uri;
	}
}
