/* Stand-in (web platform): messages from the plug-ins' i18n bundles. */
package com.elvevik.api.i18n;

import java.util.Locale;

public interface I18nService {

	String format(String bundle, Locale locale, String key, Object... args);
}
