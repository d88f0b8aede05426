/* Stand-in (web platform): decides whether menu entries are shown. */
package com.elvevik.api.ui.menu;

public interface ApplicationMenuExtender {

	boolean isExtending(ApplicationMenu menu);

	boolean isVisible(ApplicationMenu menu);
}
