/* Stand-in (web platform): list, store and delete the objects of one type. */
package com.elvevik.api.repository;

import java.util.stream.Stream;

public interface UUIDObjectService<T extends UUIDEntity> {

	T getObjectByUUID(String uuid);

	Iterable<T> allObjects();

	Stream<T> streamAll();

	long countTable();

	/** Stores the object and returns its UUID. */
	String saveOrUpdate(T object);

	void deleteObject(T object);

	void deleteAll();
}
