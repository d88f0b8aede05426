/* Stand-in (web platform): the store of objects assigned to users by role or by name. */
package com.elvevik.api.db;

import com.elvevik.api.user.User;

public interface AssignableObjectDatabase<T> {

	Iterable<T> getAssignedObjects(Class<T> type, User user);
}
