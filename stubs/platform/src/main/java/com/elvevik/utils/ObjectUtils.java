/* Stand-in (platform's utilities): object checks. */
package com.elvevik.utils;

public final class ObjectUtils {

	private ObjectUtils() {
	}

	/** The object, when it is one of the type; else throws. */
	public static <T> T assertObject(Object object, Class<T> type) {
		if (!type.isInstance(object))
			throw new IllegalStateException("Expected a " + type.getName() + ", got " + (object == null ? "nothing" : object.getClass().getName()) + ".");
		return type.cast(object);
	}
}
