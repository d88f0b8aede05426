/*
 * Immutable per-agent row holding identity, remote address, and the online and ok flags.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

public record VPNNodeAgentStatusSummary(String uuid, String name, String remoteAddress, boolean online, boolean ok) {
}
