/* Stand-in (web platform): the platform's settings and folders. */
package com.elvevik.api.app;

import java.io.File;

public final class ApplicationProperties {

	private ApplicationProperties() {
	}

	/** The folder that holds the server's own configuration files (host keys and such). */
	public static File getConfdFolder() {
		throw new UnsupportedOperationException("No data folder: the platform start sets it.");
	}
}
