/* Stand-in (web platform): the platform's settings and folders. */
package com.elvevik.api.app;

import com.elvevik.platform.Platform;

import java.io.File;

public final class ApplicationProperties {

	private ApplicationProperties() {
	}

	/** The folder that holds the server's own configuration files (host keys and such). */
	public static File getConfdFolder() {
		var folder = Platform.dataFolder().toFile();
		folder.mkdirs();
		return folder;
	}
}
