/* Stand-in (web platform): a refused object operation, with its message as a bundle key and arguments; its text is the
 * running platform's message for them. */
package com.elvevik.api.entity;

import com.elvevik.api.i18n.I18nService;
import com.elvevik.platform.Platform;

import java.util.Arrays;
import java.util.Locale;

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

	@Override
	public String getMessage() {
		try {
			return Platform.context().getBean(I18nService.class).format(bundle, Locale.getDefault(), key, args == null ? new Object[0] : args);
		} catch (IllegalStateException notRunning) {
			return super.getMessage();
		}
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
