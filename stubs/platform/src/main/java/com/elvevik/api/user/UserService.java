/* Stand-in (web platform): the users. */
package com.elvevik.api.user;

public interface UserService {

	long countUsers();
}
