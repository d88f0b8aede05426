/*
 * Adds a "vpn-sshd" entry to the set of cluster services, taken from the first SSH interface that
 * is a VPNNodeAgentInterface. The entry carries that interface's bind port and the node agent
 * server's public key. When no such interface exists, the set is returned unchanged.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.cluster.ClusterService;
import com.elvevik.api.cluster.ClusterServiceProvider;
import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.sshd.SSHInterfaceService;
import com.sshtools.common.publickey.SshKeyUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Set;

import org.pf4j.Extension;
import org.pf4j.ExtensionPoint;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class VPNSSHDClusterServiceProvider implements ClusterServiceProvider, ExtensionPoint {

	public static final String VPN_NODE_AGENT_SERVER_KEY = "Nodal Agent Server Key";
	
	private final static String VPN_SSHD_SERVICE = "vpn-sshd";
	
	@AutowiredExtension
	private SSHInterfaceService sshInterfaceService;
	
	@Autowired
	private VPNNodeAgentService nodeAgentService;

	@Override
	public Set<ClusterService> transform(Set<ClusterService> services) {
		for(SSHInterface i : sshInterfaceService.allObjects()) {
			if(i instanceof VPNNodeAgentInterface vai) {
				try {
					// The public key is formatted with VPN_NODE_AGENT_SERVER_KEY as its comment. A
					// formatting IOException is wrapped as unchecked because transform cannot
					// throw checked exceptions.
					services.add(new ClusterService(VPN_SSHD_SERVICE, vai.getActualPortToBind(), SshKeyUtils.getFormattedKey(nodeAgentService.serverKey().getPublicKey(), VPN_NODE_AGENT_SERVER_KEY)));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				// Returning here means that only the first matching interface is advertised, even
				// when several exist.
				return services;
			}
		}
		return services;
	}

}
