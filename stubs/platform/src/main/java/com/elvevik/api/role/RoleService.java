/* Stand-in (web platform): the roles. */
package com.elvevik.api.role;

public interface RoleService {

	/** The role every user holds. */
	Role getEveryoneRole();
}
