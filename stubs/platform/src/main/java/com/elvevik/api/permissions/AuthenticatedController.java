/* Stand-in (web platform): the base of a plug-in's controllers, with the caller's user and tenant. */
package com.elvevik.api.permissions;

import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AuthenticatedController implements PluginController {

	@Autowired
	private PermissionService permissions;

	@Autowired
	private TenantService tenants;

	protected boolean hasUserContext() {
		return permissions.hasUserContext();
	}

	protected User getCurrentUser() {
		return permissions.getCurrentUser();
	}

	protected Tenant getCurrentTenant() {
		return tenants.getCurrentTenant();
	}
}
