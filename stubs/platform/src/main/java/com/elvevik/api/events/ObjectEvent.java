/* Stand-in (web platform): an event about an object, optionally recording the failure it reports. */
package com.elvevik.api.events;

import com.elvevik.api.entity.AbstractObject;

public abstract class ObjectEvent<T> extends AbstractObject {

	private static final long serialVersionUID = 1L;

	private String resourceKey;
	private String bundle;
	private Throwable error;
	private String name;

	protected ObjectEvent() {
	}

	protected ObjectEvent(String resourceKey, String bundle) {
		this.resourceKey = resourceKey;
		this.bundle = bundle;
	}

	protected ObjectEvent(String resourceKey, String bundle, Throwable error) {
		this(resourceKey, bundle);
		this.error = error;
	}

	public abstract T getObject();

	@Override
	public String getResourceKey() {
		return resourceKey;
	}

	public String getBundle() {
		return bundle;
	}

	public Throwable getError() {
		return error;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
