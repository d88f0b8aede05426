/* Stand-in (web platform): the page beans. */
package com.elvevik.api.ui;

import java.io.FileNotFoundException;

public interface PageCache {

	Page getPage(Class<? extends Page> type);

	/** The page with its template; throws when the template is missing. */
	Page resolvePage(Class<? extends Page> type) throws FileNotFoundException;
}
