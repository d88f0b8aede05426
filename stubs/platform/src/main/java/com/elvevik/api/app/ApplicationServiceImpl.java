/* Stand-in (web platform): the application service, backed by the Spring context it runs in. */
package com.elvevik.api.app;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class ApplicationServiceImpl implements App {

	@Autowired
	private ApplicationContext context;

	@Override
	public <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}

	@Override
	public <T> T autowire(T object) {
		context.getAutowireCapableBeanFactory().autowireBean(object);
		return object;
	}
}
