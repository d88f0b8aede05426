/*
 * Chooses the home page. Administrators get no override, while everyone else is sent to the
 * devices page, including users whose administrator check throws AccessDeniedException.
 */
package com.elvevik.plugins.nodal.vpnserver.ui;

import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.ui.HomePageResolver;
import com.elvevik.api.ui.Page;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VPNHomePage implements HomePageResolver {

	@Autowired
	private PermissionService permissionService;
	
	@Override
	public int getWeight() {
		// The resolver reports a fixed weight of 2000 and requires no permissions.
		return 2000;
	}

	@Override
	public Collection<String> getPermissions() {
		return Collections.emptyList();
	}

	@Override
	public Optional<Class<? extends Page>> resolve() {
		try {
			if(permissionService.isAdministrator())
				return Optional.empty();
		} catch (AccessDeniedException e) {
		}
		return Optional.of(YourDevicesPage.class);
	}

}
