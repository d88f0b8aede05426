/*
 * Implements a concrete NetworkClient that always reports EPHEMERAL longevity and the NodalClient
 * device type. Its one extra setting, preferOAuth, decides which of its two authentication methods
 * is listed first.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

import java.util.Arrays;
import java.util.List;

@ObjectDefinition(resourceKey = LogonBoxNetworkClient.RESOURCE_KEY, bundle = "networkClients")
public final class LogonBoxNetworkClient extends NetworkClient {

	public static final String DEVICE_IDENTIFIER = "LBVPNDID";
	private static final long serialVersionUID = 5905082597228362004L;

	public static final String RESOURCE_KEY = "logonboxClient";
	
	/**
	 * Shown in the advanced view and false by default, so a new client lists the embedded browser
	 * first.
	 */
	@ObjectField(type = FieldType.BOOL, defaultValue = "false", view = VIEW_ADVANCED, weight = 9000)
	private boolean preferOAuth;

	@Override
	public Longevity getLongevity() {
		return Longevity.EPHEMERAL;
	}
	
	@Override
	public List<AuthMethod> getAuthMethods() {
		// Both branches return the same two methods and differ only in order, and Arrays.asList
		// gives a fixed-size list that callers cannot add to or remove from.
		if(preferOAuth) {
			return Arrays.asList(AuthMethod.DEVICE_TOKEN, AuthMethod.EMBEDDED_BROWSER);
		}
		return Arrays.asList(AuthMethod.EMBEDDED_BROWSER, AuthMethod.DEVICE_TOKEN);
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	@Override
	public NetworkDeviceType getType() {
		return NetworkDeviceType.NodalClient;
	}

	public boolean isPreferOAuth() {
		return preferOAuth;
	}

	public void setPreferOAuth(boolean preferOAuth) {
		this.preferOAuth = preferOAuth;
	}
}
