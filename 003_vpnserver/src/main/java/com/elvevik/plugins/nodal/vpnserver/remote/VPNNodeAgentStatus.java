/*
 * D-Bus interface that the node agent exports under BUS_NAME. It lets the server read the agent's
 * state as bound properties, and it exposes a UDP port-test handshake plus port reservation calls.
 * VPNPortTestTask drives the handshake in this order: startPortTest, then the server sends a
 * datagram to an external address, then awaitTestReply, and finally stopPortTest.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import java.util.Map;

import org.freedesktop.dbus.annotations.DBusBoundProperty;
import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.interfaces.DBusInterface;

@DBusInterfaceName(VPNNodeAgentStatus.DBUS_INTERFACE_NAME)
public interface VPNNodeAgentStatus extends DBusInterface  {

	public static final String DBUS_INTERFACE_NAME = "com.elvevik.nodal.agent.NodalAgentStatus";
	public static final String BUS_NAME = "com.elvevik.nodal.agent.NodalAgent";
	
	@DBusBoundProperty
	String getLastError();
	
	@DBusBoundProperty
	String[] getExternalAddresses();
	
	@DBusBoundProperty
	String getLastErrorTrace();
	
	@DBusBoundProperty
	boolean isCallbackActive();

	@DBusBoundProperty
	String getClientIdentifier();

	@DBusBoundProperty
	String getTimeZone();

	@DBusBoundProperty
	String getLocale();

	@DBusBoundProperty
	long getRemainingTimeBeforeNextServerConnectionAttempt();

	@DBusBoundProperty
	long getServerConnectionRetryInterval();

	@DBusBoundProperty
	int getAPIVersion();

	@DBusBoundProperty
	public ClusterConnectionInfo[] getClusterConnections();

	@DBusBoundProperty
	Map<String,String> getSystemProperties();

	@DBusBoundProperty
	Map<String,String> getEnvironment();

	/**
	 * This is not marked as a bound property, so over D-Bus it is called as a method rather than
	 * read as a property.
	 */
	String getObjectPath();

	@DBusBoundProperty
	String getLocalHostname();

	@DBusBoundProperty
	String getVersion();

	@DBusBoundProperty
	boolean isPortTestRunning();
	
	/**
	 * Starts the agent listening on the given internal port. The agent may end the test by itself,
	 * so callers check isPortTestRunning before each send.
	 */
	void startPortTest(int internalPort);
	
	void stopPortTest();
	
	/**
	 * Waits for the agent to report what it received on the test port. The caller parses this
	 * reply, so any change to its format must be made on both sides.
	 */
	String awaitTestReply();
	
	public int nextFreePort();
	public int reservePort();
	public void releasePort(int port);

}
