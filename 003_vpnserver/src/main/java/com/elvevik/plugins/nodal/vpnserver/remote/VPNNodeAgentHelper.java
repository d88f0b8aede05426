/*
 * Injectable SSHDHelper; the node agent classes call its tryAs(con) to work inside a connection's
 * user context.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.plugins.sshd.SSHDHelper;

import org.springframework.stereotype.Component;

@Component
public class VPNNodeAgentHelper extends SSHDHelper {

}
