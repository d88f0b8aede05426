/* Stand-in (web platform): the application's bean container as the plug-in sees it. */
package com.elvevik.api.app;

import com.elvevik.platform.Platform;

public interface App {

	<T> T getBean(Class<T> type);

	/** Injects the object's dependencies like any bean and returns it. */
	<T> T autowire(T object);

	static <T> T bean(Class<T> type) {
		return Platform.context().getBean(type);
	}
}
