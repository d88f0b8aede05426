/* Stand-in (web platform): a named object that is assigned to roles and users. */
package com.elvevik.api.repository;

import com.elvevik.api.role.Role;
import com.elvevik.api.user.User;

import java.util.ArrayList;
import java.util.Collection;

public abstract class NamedAssignableUUIDEntity extends AbstractUUIDEntity implements NamedDocument {

	private static final long serialVersionUID = 1L;

	private String name;
	private Collection<Role> roles = new ArrayList<>();
	private Collection<User> users = new ArrayList<>();

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Collection<Role> getRoles() {
		return roles;
	}

	public void setRoles(Collection<Role> roles) {
		this.roles = roles;
	}

	public Collection<User> getUsers() {
		return users;
	}

	public void setUsers(Collection<User> users) {
		this.users = users;
	}
}
