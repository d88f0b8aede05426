/* Stand-in (web platform): an object's update event, with the object as stored before. */
package com.elvevik.api.events;

public abstract class ObjectUpdateEvent<T> extends ObjectEvent<T> {

	private static final long serialVersionUID = 1L;

	protected ObjectUpdateEvent(String resourceKey, String bundle) {
		super(resourceKey, bundle);
	}

	public abstract T getPrevious();
}
