/*
 * Stand-in for the INI library's document type: sections of repeated keys, multi-line values
 * (a line ending with a backslash continues on the next), defaults from a schema document and
 * value update listeners. Written from its callers in this repository.
 */
package com.sshtools.jini;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class INI {

	/** One changed key; newValues is null when the key was removed. */
	public record ValueUpdateEvent(Section section, String key, String[] newValues) {
	}

	private final Map<String, Section> sections = new LinkedHashMap<>();
	private final List<Consumer<ValueUpdateEvent>> listeners = new CopyOnWriteArrayList<>();
	private INI defaults;
	private Runnable onWrite;

	public INI() {
	}

	/** Parses INI text. Lines without '=' declare a key with no value (used by schemas). */
	public static INI parse(String text) {
		var ini = new INI();
		Section current = null;
		var lines = text.split("\\r?\\n", -1);
		for (int i = 0; i < lines.length; i++) {
			var line = lines[i].trim();
			while (line.endsWith("\\") && i + 1 < lines.length)
				line = line.substring(0, line.length() - 1) + "\n" + lines[++i].trim();
			if (line.isEmpty() || line.startsWith(";") || line.startsWith("#"))
				continue;
			if (line.startsWith("[") && line.endsWith("]")) {
				current = ini.obtainSection(line.substring(1, line.length() - 1).trim());
				continue;
			}
			if (current == null)
				current = ini.obtainSection("");
			var idx = line.indexOf('=');
			var key = (idx == -1 ? line : line.substring(0, idx)).trim();
			var vals = current.values.computeIfAbsent(key, k -> new String[0]);
			if (idx != -1) {
				vals = Arrays.copyOf(vals, vals.length + 1);
				vals[vals.length - 1] = line.substring(idx + 1).trim();
				current.values.put(key, vals);
			}
		}
		return ini;
	}

	/** Defaults for keys that have no value of their own. */
	public void defaults(INI defaults) {
		this.defaults = defaults;
	}

	/** Called after every change made through a section, e.g. to write the document out. */
	public void onWrite(Runnable onWrite) {
		this.onWrite = onWrite;
	}

	public synchronized Section obtainSection(String name) {
		return sections.computeIfAbsent(name, n -> new Section(this, n));
	}

	public Section section(String name) {
		return obtainSection(name);
	}

	public void onValueUpdate(Consumer<ValueUpdateEvent> listener) {
		listeners.add(listener);
	}

	/**
	 * Takes every value of another document (read again after an outside edit) and fires an
	 * update for each key whose values differ.
	 */
	public void replaceWith(INI other) {
		var events = new ArrayList<ValueUpdateEvent>();
		synchronized (this) {
			for (var sec : other.sections.values()) {
				var mine = obtainSection(sec.name);
				for (var en : sec.values.entrySet()) {
					var was = mine.values.put(en.getKey(), en.getValue());
					if (!Arrays.equals(was, en.getValue()))
						events.add(new ValueUpdateEvent(mine, en.getKey(), en.getValue()));
				}
			}
			for (var sec : sections.values()) {
				var theirs = other.sections.get(sec.name);
				for (var key : new ArrayList<>(sec.values.keySet())) {
					if (theirs == null || !theirs.values.containsKey(key)) {
						sec.values.remove(key);
						events.add(new ValueUpdateEvent(sec, key, null));
					}
				}
			}
		}
		events.forEach(this::fire);
	}

	private void fire(ValueUpdateEvent evt) {
		evt.section().listeners.forEach(l -> l.accept(evt));
		listeners.forEach(l -> l.accept(evt));
	}

	@Override
	public synchronized String toString() {
		var buf = new StringBuilder();
		for (var sec : sections.values()) {
			if (sec.values.isEmpty())
				continue;
			if (buf.length() > 0)
				buf.append(System.lineSeparator());
			buf.append('[').append(sec.name).append(']').append(System.lineSeparator());
			for (var en : sec.values.entrySet()) {
				for (var val : en.getValue())
					buf.append(en.getKey()).append(" = ").append(val.replace("\n", "\\" + System.lineSeparator()))
							.append(System.lineSeparator());
			}
		}
		return buf.toString();
	}

	public final static class Section {
		private final INI ini;
		private final String name;
		private final Map<String, String[]> values = new LinkedHashMap<>();
		private final List<Consumer<ValueUpdateEvent>> listeners = new CopyOnWriteArrayList<>();

		private Section(INI ini, String name) {
			this.ini = ini;
			this.name = name;
		}

		public void onValueUpdate(Consumer<ValueUpdateEvent> listener) {
			listeners.add(listener);
		}

		public boolean contains(String key) {
			synchronized (ini) {
				return values.containsKey(key);
			}
		}

		/** The key's own values, else the schema's, else empty. */
		public Optional<String[]> getAllOr(String key) {
			synchronized (ini) {
				var vals = values.get(key);
				if (vals != null && vals.length > 0)
					return Optional.of(vals.clone());
			}
			if (ini.defaults != null) {
				var vals = ini.defaults.obtainSection(name).values.get(key);
				if (vals != null && vals.length > 0)
					return Optional.of(vals.clone());
			}
			return Optional.empty();
		}

		public String[] getAll(String key) {
			return getAllElse(key, new String[0]);
		}

		public String[] getAllElse(String key, String[] defaultValues) {
			return getAllOr(key).orElse(defaultValues);
		}

		public Optional<String> getOr(String key) {
			return getAllOr(key).map(v -> v[0]);
		}

		/** Throws when the key has neither a value nor a default. */
		public String get(String key) {
			return getOr(key).orElseThrow(
					() -> new IllegalArgumentException("No value for '" + key + "' in section [" + name + "]."));
		}

		public String get(String key, String defaultValue) {
			return getOr(key).orElse(defaultValue);
		}

		public Optional<Integer> getIntOr(String key) {
			return getOr(key).map(Integer::parseInt);
		}

		public Optional<Long> getLongOr(String key) {
			return getOr(key).map(Long::parseLong);
		}

		public long getLong(String key) {
			return Long.parseLong(get(key));
		}

		public boolean getBoolean(String key) {
			return Boolean.parseBoolean(get(key));
		}

		public void put(String key, String... newValues) {
			synchronized (ini) {
				values.put(key, newValues.clone());
			}
			written();
		}

		public void remove(String key) {
			boolean had;
			synchronized (ini) {
				had = values.remove(key) != null;
			}
			if (had)
				written();
		}

		private void written() {
			if (ini.onWrite != null)
				ini.onWrite.run();
		}
	}
}
