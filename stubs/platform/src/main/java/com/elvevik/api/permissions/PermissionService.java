/* Stand-in (web platform): the current user and the permission checks. */
package com.elvevik.api.permissions;

import com.elvevik.api.repository.NamedAssignableUUIDEntity;
import com.elvevik.api.user.User;

public interface PermissionService {

	/** A context that ends when closed. */
	interface UncheckedCloseable extends AutoCloseable {
		@Override
		void close();
	}

	UncheckedCloseable systemContext();

	/** The context of the session's user. */
	UncheckedCloseable userContext();

	UncheckedCloseable userContext(User user);

	boolean hasUserContext();

	User getCurrentUser();

	boolean isAdministrator();

	void assertAdministrator() throws AccessDeniedException;

	/** Throws unless the current user is assigned the object, by role or by name. */
	void assertAssignment(NamedAssignableUUIDEntity object) throws AccessDeniedException;
}
