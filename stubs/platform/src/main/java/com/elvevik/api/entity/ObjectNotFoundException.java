/* Stand-in (web platform): no stored object matched. */
package com.elvevik.api.entity;

public class ObjectNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ObjectNotFoundException(String message) {
		super(message);
	}
}
