/* Stand-in (web platform): a redirect to a page. */
package com.elvevik.api.ui;

public class PageRedirect extends Redirect {

	private static final long serialVersionUID = 1L;

	private final transient Page page;

	public PageRedirect(Page page) {
		this.page = page;
	}

	@Override
	public String getUri() {
		return "/app/ui/" + page.getUri();
	}
}
