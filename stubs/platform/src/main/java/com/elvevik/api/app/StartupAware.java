/* Stand-in (web platform): a bean that runs once the application has started. */
package com.elvevik.api.app;

public interface StartupAware {

	void onApplicationStartup();
}
