/*
 * Holds the fields of the JSON reply to an agent registration.
 */
package com.elvevik.nodal.agent.lib;

import jakarta.json.JsonObject;

public record ConfigurationPayload(String pubkey, String serverId, String username, String hostname, int port, String agentName, String tenant) {

	/**
	 * Keys that are absent become null, except port, which defaults to 2222.
	 */
	public ConfigurationPayload(JsonObject json) {
		this(json.getString("pubkey", null), json.getString("serverId", null), json.getString("username", null), json.getString("hostname", null), 
				json.getInt("port", 2222), json.getString("agentName", null), json.getString("tenant", null));
	}
}
