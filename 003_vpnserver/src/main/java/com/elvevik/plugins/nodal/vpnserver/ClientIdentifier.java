/*
 * Immutable value pairing a NetworkClient with an OperatingSystem and four strings, with only
 * record-generated accessors and equality.
 */
package com.elvevik.plugins.nodal.vpnserver;

public record ClientIdentifier(NetworkClient client,
                               OperatingSystem os,
                               String name,
                               String pubkey,
                               String instance,
                               String mac) {
}
