/*
 * Declares the D-Bus contract an agent process publishes for app-level queries and commands. Fixed
 * constants give the interface, bus and object path names so both sides agree. Methods tagged with
 * member names are invoked as remote calls, while the bound getters are read as D-Bus properties.
 * The nested signal carries a single text reason.
 */
package com.elvevik.nodal.agent.lib;

import org.freedesktop.dbus.annotations.DBusBoundProperty;
import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.annotations.DBusMemberName;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.messages.DBusSignal;

@DBusInterfaceName("com.elvevik.nodal.agent.AppInfo")
public interface AppInfo extends DBusInterface {


	public final static String DBUS_INTERFACE_NAME = "com.elvevik.nodal.agent.AppInfo";
	public final static String BUS_NAME = "com.elvevik.nodal.agent.AppInfo";
	public final static String OBJECT_PATH = "/com/elvevik/nodal/agent/AppInfo";

	@DBusMemberName("InvalidateSession")
	void invalidateSession(String id);

	@DBusMemberName("RequestAdministratorToken")
	Token requestAdministratorToken(String url, String username, String password) throws Exception;

	@DBusMemberName("SetSystemProperty")
	void setSystemProperty(String key, String value);

	@DBusMemberName("GetSystemProperty")
	String getSystemProperty(String key);

	@DBusBoundProperty
	String[] getNetworkShares();

	@DBusBoundProperty
	long getTotalMemory();

	@DBusBoundProperty
	long getFreeMemory();

	@DBusBoundProperty
	long getUsedMemory();

	@DBusBoundProperty
	long getThreads();
	
	public static class RestartRequest extends DBusSignal {

		public final String reason;
		
		/**
		 * The reason is passed to the superclass as the signal's only argument so it is serialized
		 * into the message, and kept in the field for reading on receipt.
		 */
		public RestartRequest(String path, String reason) throws DBusException {
			super(path, reason);
			this.reason = reason;
		}

		public String getReason() {
			return reason;
		}
		
	}
}
