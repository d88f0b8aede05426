/* Stand-in (web platform): the store refused an operation (a name clash, for one). */
package com.elvevik.api.repository;

public class RepositoryException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RepositoryException(String message) {
		super(message);
	}
}
