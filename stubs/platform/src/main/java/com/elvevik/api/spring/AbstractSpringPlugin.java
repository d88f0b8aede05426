/* Stand-in (web platform): the base of a plug-in whose beans join the platform's Spring context. */
package com.elvevik.api.spring;

import com.elvevik.platform.Platform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public abstract class AbstractSpringPlugin extends Plugin {

	protected AbstractSpringPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

	/**
	 * Registers the Spring stereotypes of the plug-in's package and its @Extension classes (pf4j lists them in
	 * META-INF/extensions.idx) as beans of the platform's context.
	 */
	@Override
	public void start() {
		var context = Platform.context();
		var loader = getWrapper().getPluginClassLoader();
		context.scan(getClass().getPackageName());
		var extensions = new LinkedHashSet<Class<?>>();
		try {
			for (var index : Collections.list(loader.getResources("META-INF/extensions.idx"))) {
				try (var in = new BufferedReader(new InputStreamReader(index.openStream(), StandardCharsets.UTF_8))) {
					for (var line : in.lines().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).toList())
						extensions.add(loader.loadClass(line));
				}
			}
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		} catch (ClassNotFoundException cnfe) {
			throw new IllegalStateException("An extension is missing from the plug-in.", cnfe);
		}
		context.register(extensions.toArray(new Class<?>[0]));
	}
}
