/* Stand-in (web platform): carries a ready response out of a controller. */
package com.elvevik.api.auth.oauth2;

import org.springframework.http.ResponseEntity;

public class ResponseEntityException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final transient ResponseEntity<?> entity;

	public ResponseEntityException(ResponseEntity<?> entity) {
		this.entity = entity;
	}

	public ResponseEntity<?> getEntity() {
		return entity;
	}
}
