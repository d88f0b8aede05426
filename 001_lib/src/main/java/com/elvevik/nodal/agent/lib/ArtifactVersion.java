package com.elvevik.nodal.agent.lib;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The version Maven wrote into a jar (META-INF/maven/group/artifact/pom.properties), remembered
 * per application name. Classes run outside a built jar give DEV_VERSION.
 */
public final class ArtifactVersion {

	private static final Map<String, String> VERSIONS = new ConcurrentHashMap<>();

	private ArtifactVersion() {
	}

	public static String getVersion(String appName, String groupId, String artifactId) {
		return VERSIONS.computeIfAbsent(appName, k -> {
			var res = "META-INF/maven/" + groupId + "/" + artifactId + "/pom.properties";
			try (var in = ArtifactVersion.class.getClassLoader().getResourceAsStream(res)) {
				if (in != null) {
					var props = new Properties();
					props.load(in);
					return props.getProperty("version", "DEV_VERSION");
				}
			} catch (IOException ioe) {
				throw new UncheckedIOException(ioe);
			}
			return "DEV_VERSION";
		});
	}
}
