/* Stand-in (web platform): the current user may not do this. */
package com.elvevik.api.permissions;

public class AccessDeniedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AccessDeniedException() {
	}

	public AccessDeniedException(String message) {
		super(message);
	}
}
