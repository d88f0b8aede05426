/*
 * Stand-in (VPN driver library): one IP address of an interface, with its broadcast address
 * ("" when it has none) and prefix length.
 */
package com.elvevik.nodal.core.lib;

public record InterfaceAddressInfo(String getAddress, String getBroadcast, int getNetworkPrefixLength) {
}
