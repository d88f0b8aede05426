/* Stand-in (VPN driver library): a network interface and its addresses. */
package com.elvevik.nodal.core.lib;

public interface NetworkInterfaceInfo<ADDR extends VpnAddress> {

	String getName();

	String getDisplayName();

	InterfaceAddressInfo[] getInterfaceAddresses();
}
