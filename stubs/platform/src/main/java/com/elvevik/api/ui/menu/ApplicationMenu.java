/* Stand-in (web platform): an entry of the application's menu. */
package com.elvevik.api.ui.menu;

public interface ApplicationMenu {

	/** The i18n bundle of the entry, which names its area ("networks", "lan" ...). */
	String getBundle();
}
