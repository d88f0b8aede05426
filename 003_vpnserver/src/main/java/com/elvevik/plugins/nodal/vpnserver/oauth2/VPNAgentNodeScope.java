/*
 * Declares the "exchangeVPNKeys" OAuth2 scope with lax strictness in the "vpnOAuth" bundle. Once a
 * request is approved, it throws a UriRedirect to the VPN node agent search page instead of
 * returning.
 */
package com.elvevik.plugins.nodal.vpnserver.oauth2;

import com.elvevik.api.auth.oauth2.OAuth2Request;
import com.elvevik.api.auth.oauth2.OAuth2Scope;
import com.elvevik.api.auth.oauth2.Strictness;
import com.elvevik.api.ui.UriRedirect;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Extension
public class VPNAgentNodeScope implements OAuth2Scope {
	
	/**
	 * Immutable bundle of key, server, user, host, port, agent and tenant values.
	 */
	public static record ConfigurationPayload(String pubkey, 
			String serverId, 
			String username,
			String hostname,
			int port,
			String agentName,
			String tenant) {}
	
	static Logger LOG = LoggerFactory.getLogger(VPNAgentNodeScope.class);
	
	public static final String SCOPE = "exchangeVPNKeys";

	@Override
	public String getId() {
		return SCOPE;
	}

	@Override
	public String getBundle() {
		return "vpnOAuth";
	}

	@Override
	public Strictness getStrictness() {
		return Strictness.LAX;
	}

	@Override
	public void onApproved(OAuth2Request oauthRequest) {
		throw new UriRedirect("/app/ui/search/vpnNodeAgents");
	}

}
