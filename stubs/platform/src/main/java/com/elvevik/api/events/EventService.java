/* Stand-in (web platform): publishes events and calls the listeners of object and custom events. */
package com.elvevik.api.events;

import java.util.function.Consumer;

public interface EventService {

	<T> void created(Class<T> type, Consumer<ObjectEvent<T>> listener);

	/** Runs before an update is stored; a listener may throw to refuse it. */
	<T> void updating(Class<T> type, Consumer<ObjectUpdateEvent<T>> listener);

	<T> void updated(Class<T> type, Consumer<ObjectUpdateEvent<T>> listener);

	<T> void deleted(Class<T> type, Consumer<ObjectEvent<T>> listener);

	<E> void on(Class<E> eventType, Consumer<E> listener);

	/** Listens to custom events of one resource key about objects of one type. */
	<E extends ObjectEvent<T>, T> void on(String resourceKey, Class<E> eventType, Class<T> objectType, Consumer<E> listener);

	/** Groups registrations made while the plug-in starts. */
	void eventRegistrations(Runnable registrations);

	void publishEvent(ObjectEvent<?> event);
}
