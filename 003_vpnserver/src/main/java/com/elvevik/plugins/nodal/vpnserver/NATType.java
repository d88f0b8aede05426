/*
 * Lists three NAT modes: MASQUERADE, SNAT and ROUTED.
 */
package com.elvevik.plugins.nodal.vpnserver;

public enum NATType {
	MASQUERADE, SNAT, ROUTED
}
