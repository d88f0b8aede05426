/*
 * DBus struct describing one cluster connection reported by a remote agent. The Position indexes
 * fix the order in which fields are marshalled, so renumbering them changes the wire layout. The
 * no-argument constructor leaves every field at its default.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import org.freedesktop.dbus.Struct;
import org.freedesktop.dbus.annotations.Position;

public class ClusterConnectionInfo extends Struct {

	@Position(0)
	private String serverId;
	@Position(1)
	private String publicKey;
	@Position(2)
	private String hostname;
	@Position(3)
	private int port;
	@Position(4)
	private boolean active;
	@Position(5)
	private long connectedTime;
	
	public ClusterConnectionInfo() {
	}
	
	public ClusterConnectionInfo(String serverId, String publicKey, String hostname, int port, boolean active, long connectedTime) {
		this.serverId = serverId;
		this.publicKey = publicKey;
		this.hostname = hostname;
		this.port = port;
		this.active = active;
		this.connectedTime = connectedTime;
	}

	public final long getConnectedTime() {
		return connectedTime;
	}

	public final String getServerId() {
		return serverId;
	}

	public final String getPublicKey() {
		return publicKey;
	}

	public final String getHostname() {
		return hostname;
	}

	public final int getPort() {
		return port;
	}

	public final boolean isActive() {
		return active;
	}

}
