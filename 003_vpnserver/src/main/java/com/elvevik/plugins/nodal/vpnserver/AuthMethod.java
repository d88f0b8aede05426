/*
 * Three plain constants with no fields or behaviour of their own.
 */
package com.elvevik.plugins.nodal.vpnserver;

public enum AuthMethod {
    DEVICE_TOKEN,
    EMBEDDED_BROWSER,
    HTTP_BASIC
}
