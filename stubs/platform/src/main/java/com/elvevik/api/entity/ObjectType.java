/* Stand-in (web platform): how the platform keeps objects of a type. */
package com.elvevik.api.entity;

public enum ObjectType {
	/** Stored, listed in a table. */
	COLLECTION,
	/** One stored settings object. */
	SINGLETON,
	/** Not stored on its own (wizard pages, events). */
	OBJECT
}
