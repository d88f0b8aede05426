/* Stand-in (web platform): the store of single settings objects. */
package com.elvevik.api.db;

public interface SingletonObjectDatabase<T> {

	/** The stored object, or a new one with its field defaults. */
	T getObject(Class<T> type);

	void saveObject(T object);
}
