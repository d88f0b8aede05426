/* Stand-in (VPN driver library): one network address (interface) of the system. */
package com.elvevik.nodal.core.lib;

import java.util.Optional;

public interface VpnAddress {

	/** The name the platform lists the address under. */
	String name();

	/** The operating system's own interface name, e.g. eth0. */
	String nativeName();

	String displayName();

	boolean isLoopback();

	boolean isUp();

	/** Brings the interface up. */
	void up();

	/** The hardware address as hex pairs, or null when there is none. */
	String getMac();

	Optional<? extends NetworkInterfaceInfo<?>> networkInterface();
}
