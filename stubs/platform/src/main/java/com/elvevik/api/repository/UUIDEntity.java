/* Stand-in (web platform): an object the platform stores under a UUID. */
package com.elvevik.api.repository;

public interface UUIDEntity {

	String getUuid();

	String getResourceKey();
}
