/*
 * Stand-in for the INI library's configuration set: one document read from <root>/<app>/<name>.ini
 * of each scope and written back to the write scope on every change. GLOBAL is the system
 * folder (/etc), USER the user's (~/.config). Written from its callers in this repository.
 */
package com.sshtools.jini.config;

import com.sshtools.jini.INI;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public final class INISet {

	public enum Scope {
		GLOBAL, USER
	}

	public final static class Builder {
		private final String name;
		private String app;
		private List<Scope> scopes = List.of(Scope.GLOBAL);
		private Optional<Scope> writeScope = Optional.empty();
		private Optional<INI> schema = Optional.empty();
		private Optional<Monitor> monitor = Optional.empty();

		public Builder(String name) {
			this.name = name;
			this.app = name;
		}

		public Builder withApp(String app) {
			this.app = app;
			return this;
		}

		public Builder withScopes(Scope... scopes) {
			this.scopes = Arrays.asList(scopes);
			return this;
		}

		public Builder withWriteScope(Scope writeScope) {
			this.writeScope = Optional.of(writeScope);
			return this;
		}

		public Builder withSchema(Class<?> base, String resource) {
			try (var in = base.getResourceAsStream(resource)) {
				if (in == null)
					throw new IllegalArgumentException("No schema resource " + resource + " beside " + base.getName());
				schema = Optional.of(INI.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			} catch (IOException ioe) {
				throw new UncheckedIOException(ioe);
			}
			return this;
		}

		public Builder withMonitor(Monitor monitor) {
			this.monitor = Optional.of(monitor);
			return this;
		}

		public INISet build() {
			return new INISet(this);
		}
	}

	private final Builder bldr;
	private final INI document = new INI();
	private final Path writeFile;
	private String lastText = "";

	private INISet(Builder bldr) {
		this.bldr = bldr;
		bldr.schema.ifPresent(document::defaults);
		writeFile = appPathForScope(bldr.writeScope.orElse(bldr.scopes.get(bldr.scopes.size() - 1)))
				.resolve(bldr.name + ".ini");
		document.replaceWith(readAll());
		document.onWrite(this::write);
		bldr.monitor.ifPresent(m -> m.watch(this::checkForOutsideEdit));
	}

	public INI document() {
		return document;
	}

	public Path rootPathForScope(Scope scope) {
		return scope == Scope.GLOBAL ? Paths.get("/etc") : Paths.get(System.getProperty("user.home"), ".config");
	}

	public Path appPathForScope(Scope scope) {
		return rootPathForScope(scope).resolve(bldr.app);
	}

	private synchronized INI readAll() {
		var buf = new StringBuilder();
		for (var scope : bldr.scopes) {
			var file = appPathForScope(scope).resolve(bldr.name + ".ini");
			if (Files.exists(file)) {
				try {
					var text = Files.readString(file);
					if (file.equals(writeFile))
						lastText = text;
					buf.append(text).append(System.lineSeparator());
				} catch (IOException ioe) {
					throw new UncheckedIOException(ioe);
				}
			}
		}
		return INI.parse(buf.toString());
	}

	private synchronized void write() {
		try {
			Files.createDirectories(writeFile.getParent());
			lastText = document.toString();
			Files.writeString(writeFile, lastText);
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	private void checkForOutsideEdit() {
		try {
			var now = Files.exists(writeFile) ? Files.readString(writeFile) : "";
			synchronized (this) {
				if (now.equals(lastText))
					return;
			}
			document.replaceWith(readAll());
		} catch (IOException | RuntimeException e) {
			/* Unreadable while being written; the next check tries again */
		}
	}
}
