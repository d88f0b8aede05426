/* Stand-in (web platform): the JSON answer of an API call that lists objects. */
package com.elvevik.api.json;

import java.util.Collection;

public class ResourceList<T> {

	private final Collection<T> resources;

	public ResourceList(Collection<T> resources) {
		this.resources = resources;
	}

	public boolean isSuccess() {
		return true;
	}

	public Collection<T> getResources() {
		return resources;
	}
}
