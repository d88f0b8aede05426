/*
 * Record that bundles a username with a node agent and a tenant.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.api.tenant.Tenant;

public record VPNNodeAgentOrigin(String username, VPNNodeAgent nodeAgent, Tenant tenant) {

}
