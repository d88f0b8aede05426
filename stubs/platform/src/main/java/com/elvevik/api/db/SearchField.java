/* Stand-in (web platform): a condition on an object's bean path ("network.uuid", "_clz" for the class name). */
package com.elvevik.api.db;

public record SearchField(String path, Object value, boolean negated) {

	public static SearchField eq(String path, Object value) {
		return new SearchField(path, value, false);
	}

	public static SearchField not(String path, Object value) {
		return new SearchField(path, value, true);
	}
}
