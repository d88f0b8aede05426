/*
 * Enumerates the three route kinds, SYSTEM, HOST and NET, with no behaviour attached.
 */
package com.elvevik.plugins.nodal.vpnserver;

public enum RouteType {
	SYSTEM, HOST, NET;
}
