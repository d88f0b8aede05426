/*
 * Enumerates the two pool kinds, CIDR and RANGE, with no behaviour attached.
 */
package com.elvevik.plugins.nodal.vpnserver;

public enum PoolType {
    CIDR, RANGE;
}
