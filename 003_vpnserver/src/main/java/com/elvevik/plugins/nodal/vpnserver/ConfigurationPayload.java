/*
 * Immutable pair of two strings, content and username, with record-generated accessors and
 * equality.
 */
package com.elvevik.plugins.nodal.vpnserver;

public record ConfigurationPayload(String content, String username) {
}
