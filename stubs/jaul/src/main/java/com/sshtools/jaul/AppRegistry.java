/*
 * Stand-in for jaul's application registry: applications are known by their @JaulApp annotation,
 * each with its own preferences node. Written from its callers in this repository.
 */
package com.sshtools.jaul;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;

public final class AppRegistry {

	public static final class App {
		private final String id;

		private App(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public Preferences getAppPreferences() {
			return Preferences.userRoot().node("com/sshtools/jaul/apps").node(id);
		}
	}

	private static final AppRegistry INSTANCE = new AppRegistry();

	private final Map<Class<?>, App> apps = new ConcurrentHashMap<>();

	public static AppRegistry get() {
		return INSTANCE;
	}

	public App get(Class<?> clazz) {
		return apps.computeIfAbsent(clazz, c -> {
			var ann = c.getAnnotation(JaulApp.class);
			if (ann == null)
				throw new IllegalArgumentException(c.getName() + " has no @" + JaulApp.class.getSimpleName() + " annotation.");
			return new App(ann.id());
		});
	}
}
