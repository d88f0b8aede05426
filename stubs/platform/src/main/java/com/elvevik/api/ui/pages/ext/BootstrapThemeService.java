/* Stand-in (web platform): the user's colour theme. */
package com.elvevik.api.ui.pages.ext;

public interface BootstrapThemeService {

	interface Theme {
		boolean isDark();
	}

	Theme getTheme();
}
