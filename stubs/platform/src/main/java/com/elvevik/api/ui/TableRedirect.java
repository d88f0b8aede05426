/* Stand-in (web platform): a redirect to an object type's table page. */
package com.elvevik.api.ui;

public class TableRedirect extends Redirect {

	private static final long serialVersionUID = 1L;

	private final String resourceKey;

	public TableRedirect(String resourceKey) {
		this.resourceKey = resourceKey;
	}

	@Override
	public String getUri() {
		return "/app/ui/search/" + resourceKey;
	}
}
