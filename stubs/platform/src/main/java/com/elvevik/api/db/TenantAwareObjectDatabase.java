/* Stand-in (web platform): the object store of the current tenant. */
package com.elvevik.api.db;

import java.util.Optional;

public interface TenantAwareObjectDatabase<T> {

	Iterable<T> list(Class<T> type, SearchField... fields);

	/** The one matching object; throws ObjectNotFoundException when there is none. */
	T get(Class<T> type, SearchField... fields);

	Optional<T> getOr(Class<T> type, SearchField... fields);

	/** By UUID; throws ObjectNotFoundException when there is none. */
	T get(String uuid, Class<T> type);

	long count(Class<T> type, SearchField... fields);

	/** Stores the object (giving a new one its UUID) and publishes the created or updated events. */
	void saveOrUpdate(T object);

	void delete(T object);
}
