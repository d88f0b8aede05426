/*
 * Client kinds; assertDeviceCount allows only one Site2Site or WireGuard device per user.
 */
package com.elvevik.plugins.nodal.vpnserver;

public enum NetworkDeviceType {
	WireGuard,
	NodalClient,
	Site2Site,
}
