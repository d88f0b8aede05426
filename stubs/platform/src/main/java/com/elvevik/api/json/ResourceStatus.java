/* Stand-in (web platform): the JSON answer of an API call that returns one object. */
package com.elvevik.api.json;

public class ResourceStatus<T> {

	private final T resource;

	public ResourceStatus(T resource) {
		this.resource = resource;
	}

	public boolean isSuccess() {
		return true;
	}

	public T getResource() {
		return resource;
	}
}
