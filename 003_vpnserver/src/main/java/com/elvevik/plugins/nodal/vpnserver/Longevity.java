/*
 * Lists three lifetimes a client reports through getLongevity.
 */
package com.elvevik.plugins.nodal.vpnserver;

public enum Longevity {
	EPHEMERAL, PERMANENT, TIMED
}
