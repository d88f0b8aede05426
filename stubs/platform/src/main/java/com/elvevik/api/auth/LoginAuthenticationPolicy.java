/* Stand-in (web platform): a login policy, assigned to roles or users. */
package com.elvevik.api.auth;

import com.elvevik.api.repository.NamedAssignableUUIDEntity;

public abstract class LoginAuthenticationPolicy extends NamedAssignableUUIDEntity {

	private static final long serialVersionUID = 1L;

	private boolean system;

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public abstract boolean isSessionRequired();

	public abstract boolean isLoginPolicy();
}
