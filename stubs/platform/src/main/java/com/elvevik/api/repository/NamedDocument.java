/* Stand-in (web platform): an object with a display name. */
package com.elvevik.api.repository;

public interface NamedDocument {

	String getName();
}
