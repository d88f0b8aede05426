/* Stand-in (web platform): the request has no logged-in user. */
package com.elvevik.api.session;

public class UnauthorizedException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
