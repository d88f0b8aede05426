/* Stand-in (web platform): the base of single settings objects. */
package com.elvevik.api.repository;

public abstract class SingletonUUIDEntity extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;
}
