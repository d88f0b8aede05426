/* Stand-in (web platform): a user. */
package com.elvevik.api.user;

public interface User {

	String getUuid();

	String getUsername();

	String getName();

	String getDisplayName();
}
