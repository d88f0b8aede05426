/* Stand-in (web platform): calls the listeners of the object store's events and of custom events, and logs
 * both as the platform's audit trail. */
package com.elvevik.platform;

import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.events.ObjectUpdateEvent;
import com.elvevik.api.repository.NamedDocument;
import com.elvevik.api.repository.UUIDEntity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class Events implements EventService {

	private static final Logger LOG = LoggerFactory.getLogger(Events.class);

	enum Kind {
		CREATED, UPDATING, UPDATED, DELETED
	}

	/** kind is null for custom events; resourceKey null for custom events of any key. */
	private record Listener(Kind kind, String resourceKey, Class<?> type, Consumer<Object> consumer) {
	}

	/** The event of an object the store created, updates, updated or deleted. */
	static final class StoreEvent<T> extends ObjectUpdateEvent<T> {

		private static final long serialVersionUID = 1L;

		private final transient T object;
		private final transient T previous;

		StoreEvent(T object, T previous) {
			super(((UUIDEntity) object).getResourceKey(), null);
			this.object = object;
			this.previous = previous;
			setName(object instanceof NamedDocument named ? named.getName() : ((UUIDEntity) object).getUuid());
		}

		@Override
		public T getObject() {
			return object;
		}

		@Override
		public T getPrevious() {
			return previous;
		}
	}

	private final List<Listener> listeners = new CopyOnWriteArrayList<>();

	@Override
	public <T> void created(Class<T> type, Consumer<ObjectEvent<T>> listener) {
		add(Kind.CREATED, null, type, listener);
	}

	@Override
	public <T> void updating(Class<T> type, Consumer<ObjectUpdateEvent<T>> listener) {
		add(Kind.UPDATING, null, type, listener);
	}

	@Override
	public <T> void updated(Class<T> type, Consumer<ObjectUpdateEvent<T>> listener) {
		add(Kind.UPDATED, null, type, listener);
	}

	@Override
	public <T> void deleted(Class<T> type, Consumer<ObjectEvent<T>> listener) {
		add(Kind.DELETED, null, type, listener);
	}

	@Override
	public <E> void on(Class<E> eventType, Consumer<E> listener) {
		add(null, null, eventType, listener);
	}

	@Override
	public <E extends ObjectEvent<T>, T> void on(String resourceKey, Class<E> eventType, Class<T> objectType, Consumer<E> listener) {
		add(null, resourceKey, eventType, listener);
	}

	@Override
	public void eventRegistrations(Runnable registrations) {
		registrations.run();
	}

	@Override
	public void publishEvent(ObjectEvent<?> event) {
		LOG.info("Event {} {}{}", event.getResourceKey(), event.getName(), event.getError() == null ? "" : " failed: " + event.getError());
		for (var listener : listeners) {
			if (listener.kind() == null && listener.type().isInstance(event)
					&& (listener.resourceKey() == null || listener.resourceKey().equals(event.getResourceKey())))
				call(listener, event);
		}
	}

	/** A listener of an UPDATING event may throw to refuse the update; the others' failures are logged. */
	void fire(Kind kind, Object object, Object previous) {
		var event = new StoreEvent<>(object, previous);
		if (kind != Kind.UPDATING)
			LOG.info("{} {} {}", kind, event.getResourceKey(), event.getName());
		for (var listener : listeners) {
			if (listener.kind() == kind && listener.type().isInstance(object)) {
				if (kind == Kind.UPDATING)
					listener.consumer().accept(event);
				else
					call(listener, event);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void add(Kind kind, String resourceKey, Class<?> type, Consumer<?> listener) {
		listeners.add(new Listener(kind, resourceKey, type, (Consumer<Object>) listener));
	}

	private static void call(Listener listener, Object event) {
		try {
			listener.consumer().accept(event);
		} catch (RuntimeException re) {
			LOG.error("An event listener failed.", re);
		}
	}
}
