/*
 * Represents an agent that has attached over SSH, pairing that SSH session with a DBus connection
 * to the agent's own bus. The constructor opens the bus using the agent's stored SASL uid. It
 * builds a remote platform service and a status proxy against the same exported agent object, then
 * turns on IP forwarding if it is off. Status, port and cluster queries are forwarded straight to
 * the status proxy. close() stops the scheduling queue and drops the bus.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.nodal.core.lib.SystemContext;
import com.elvevik.nodal.core.remote.controller.BusRemotePlatformService;
import com.elvevik.plugins.nodal.vpnserver.PlatformServiceSupplemental;
import com.elvevik.plugins.sshd.UserSpec;
import com.sshtools.common.ssh.SshConnection;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.freedesktop.dbus.connections.BusAddress;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachedVPNNodeAgent implements PlatformServiceSupplemental{

	private static Logger LOG = LoggerFactory.getLogger(AttachedVPNNodeAgent.class);

	public static final String RESOURCE_KEY = "attachedVPNNodeAgents";
	
	private final String uuid;
	private final String remoteAddress;
	private final String deviceInfo;
	/**
	 * Transient fields hold live connections and services; Java serialization skips them.
	 */
	private final transient SshConnection connection;
	private final UserSpec user;
	private final transient PlatformService<?> platformService;
	private final transient DBusConnection dbusConnection;
	private final VPNNodeAgentStatus status;
	/**
	 * Each instance gets its own single-thread scheduler, which is shut down only in close().
	 */
	private final transient ScheduledExecutorService queue = Executors.newScheduledThreadPool(1);
	 
	public AttachedVPNNodeAgent(String busAddress, PlatformService<?> localPlatformService, VPNNodeAgent device, SshConnection connection, SystemContext vpnContext) {
		this.connection = connection;
		this.deviceInfo = connection.getRemoteIdentification();
		this.user = new UserSpec.Builder().withSpec(connection.getUsername()).build();
		this.remoteAddress = connection.getRemoteIPAddress();
		this.uuid = device.getUuid();
		
		BusAddress baddr = BusAddress.of(busAddress);
		DBusConnectionBuilder bldr = DBusConnectionBuilder.forAddress(baddr);
		bldr.transportConfig().configureSasl().withSaslUid(device.getSaslUid());
		// The local exists because the catch block cannot read the final field, which may be
		// unassigned there. It lets a connection that was built before a later failure be
		// disconnected before rethrowing.
		DBusConnection built = null;
		try {
			dbusConnection = built = bldr.build();
			LOG.info("Using DBus at {}", dbusConnection.getAddress());
			
			platformService = new  BusRemotePlatformService("com.elvevik.nodal.agent.NodalAgent", vpnContext, dbusConnection);
			status = dbusConnection.getExportedObject("com.elvevik.nodal.agent.NodalAgent", "/", VPNNodeAgentStatus.class);
			
			// A failure to enable forwarding is only logged, and the agent still attaches.
			if(!platformService.isIpForwardingEnabledOnSystem()) {
				LOG.info("IP forwarding is required, enabling");
				try {
					platformService.setIpForwardingEnabledOnSystem(true);
				} catch (Exception e) {
					LOG.warn("Failed to setup IP forwarding.", e);
				}
			}
			
		} catch (Exception e) {
			if(built != null)
				built.disconnect();
			// Any failure during setup, such as a bus that cannot be reached or a failed status
			// lookup, becomes an IllegalStateException carrying the cause.
			throw new IllegalStateException("Could not connect to remote VPN bus.", e);
		}
	}
	
	@Override
	public ScheduledExecutorService getQueue() {
		return queue;
	}
	
	/**
	 * True only while both the SSH session and the bus connection are up; the nodes listing
	 * reports this as the agent's health.
	 */
	public boolean isOK() {
		return connection.isConnected() && dbusConnection.isConnected();
	}
	
	public PlatformService<?> getPlatformService() {
		return platformService;
	}

	
	public String getUUID() {
		return uuid;
	}

	
	public String getRemoteAddress() {
		return remoteAddress;
	}

	
	public String getDeviceInfo() {
		return deviceInfo;
	}

	
	public SshConnection getConnection() {
		return connection;
	}

	
	public UserSpec getUser() {
		return user;
	}

	@Override
	public String[] getExternalAddresses() {
		return status.getExternalAddresses();
	}
	
	@Override
	public String getLocalHostname() {
		return status.getLocalHostname();
	}
	
	@Override
	public void close() {
		queue.shutdown();
		dbusConnection.disconnect();
	}
	
	@Override
	public Map<String, String> getSystemProperties() {
		return status.getSystemProperties();
	}
	
	@Override
	public Map<String, String> getEnvironment() {
		return status.getEnvironment();
	}
	
	@Override
	public boolean isPortTestRunning() {
		return status.isPortTestRunning();
	}
	
	@Override
	public void startPortTest(int port) {
		status.startPortTest(port);
	}
	
	@Override
	public void stopPortTest() {
		status.stopPortTest();
	}
	
	@Override
	public String awaitTestReply() {
		return status.awaitTestReply();
	}

	@Override
	public Set<ClusterConnectionInfo> getClusterConnections() {
		// Set.of throws if the remote array holds duplicate or null entries.
		return Set.of(status.getClusterConnections());
	}
	
	@Override
	public int nextFreePort() {
		return status.nextFreePort();
	}

	@Override
	public void releasePort(int port) {
		status.releasePort(port);
		
	}

	@Override
	public int reservePort() {
		return status.reservePort();
	}
	
}
