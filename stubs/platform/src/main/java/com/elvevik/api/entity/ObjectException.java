/* Stand-in (web platform): a refused object operation, with its message as a bundle key and arguments. */
package com.elvevik.api.entity;

import java.util.Arrays;

public class ObjectException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String bundle;
	private final String key;
	private final transient Object[] args;

	public ObjectException(String bundle, String key, Object... args) {
		super(bundle + "." + key + (args.length == 0 ? "" : " " + Arrays.toString(args)));
		this.bundle = bundle;
		this.key = key;
		this.args = args;
	}

	public String getBundle() {
		return bundle;
	}

	public String getKey() {
		return key;
	}

	public Object[] getArgs() {
		return args;
	}
}
