/*
 * Stand-in for jadbus's operating system helper. Written from its callers in this repository.
 */
package com.sshtools.jadbus.lib;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class OS {

	private OS() {
	}

	/**
	 * Whether this process runs with administrative rights: user id 0 where the process
	 * filesystem tells it, otherwise the root or Administrator account name.
	 */
	public static boolean isAdministrator() {
		var self = Paths.get("/proc/self");
		if (Files.exists(self)) {
			try {
				return ((Number) Files.getAttribute(self, "unix:uid")).intValue() == 0;
			} catch (IOException | UnsupportedOperationException e) {
			}
		}
		var user = System.getProperty("user.name");
		return "root".equals(user) || "Administrator".equalsIgnoreCase(user);
	}
}
