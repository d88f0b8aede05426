/*
 * Registers a pf4j extension that supplies an OAuth2 scope with id getVpn and names the vpnOAuth
 * bundle.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.auth.oauth2.OAuth2Scope;

import org.pf4j.Extension;

@Extension
public class GetVpnScope implements OAuth2Scope {
	
	public static final String SCOPE_ID = "getVpn";
	
	@Override
	public String getBundle() {
		return "vpnOAuth";
	}

	@Override
	public String getId() {
		return SCOPE_ID;
	}
}
