/*
 * Declares the D-Bus interface through which the agent reports status: error text and trace,
 * addresses, connection retry timing, API version, cluster connections, properties and
 * environment. It also offers calls to start and stop a port test, wait for its reply, and find,
 * reserve and release ports. Bound getters are exposed as read-only D-Bus properties, and the rest
 * are remote method calls.
 */
package com.elvevik.nodal.agent.lib;

import java.util.Map;

import org.freedesktop.dbus.annotations.DBusBoundProperty;
import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.interfaces.DBusInterface;

@DBusInterfaceName("com.elvevik.nodal.agent.NodalAgentStatus")
public interface NodalAgentStatus extends DBusInterface {

	public final static String DBUS_INTERFACE_NAME = "com.elvevik.nodal.agent.NodalAgentStatus";
	/**
	 * The bus name differs from the interface name, so clients must use this constant to locate
	 * the service.
	 */
	public final static String BUS_NAME = "com.elvevik.nodal.agent.NodalAgent";

	@DBusBoundProperty
	public String getLastError();

	@DBusBoundProperty
	public String[] getExternalAddresses();

	@DBusBoundProperty
	public String getLastErrorTrace();

	@DBusBoundProperty
	public boolean isCallbackActive();

	@DBusBoundProperty
	public String getClientIdentifier();

	@DBusBoundProperty
	public String getTimeZone();

	@DBusBoundProperty
	public String getLocale();

	@DBusBoundProperty
	public long getRemainingTimeBeforeNextServerConnectionAttempt();

	@DBusBoundProperty
	public long getServerConnectionRetryInterval();

	@DBusBoundProperty
	public int getAPIVersion();

	/**
	 * Each entry is a ClusterConnectionInfo struct, marshalled field by field in position order.
	 */
	@DBusBoundProperty
	public ClusterConnectionInfo[] getClusterConnections();

	@DBusBoundProperty
	public Map<String, String> getSystemProperties();

	@DBusBoundProperty
	public Map<String, String> getEnvironment();

	/**
	 * This getter has no bound-property annotation, so it is exported as an ordinary method.
	 */
	public String getObjectPath();

	@DBusBoundProperty
	public String getLocalHostname();

	@DBusBoundProperty
	public String getVersion();

	@DBusBoundProperty
	boolean isPortTestRunning();

	void startPortTest(int port);

	void stopPortTest();

	String awaitTestReply();

	int nextFreePort();

	int reservePort();

	void releasePort(int port);

}
