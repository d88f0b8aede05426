/*
 * Lists two expiry kinds, DURATION and TIME_OF_DAY, with no behavior.
 */
package com.elvevik.plugins.nodal.vpnserver;

public enum Expire {
    DURATION,
    TIME_OF_DAY
}
