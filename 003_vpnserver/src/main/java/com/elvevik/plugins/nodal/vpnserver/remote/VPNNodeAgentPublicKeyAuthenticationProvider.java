/*
 * Public key check for VPN node agent logins. Inside the connecting user's context, it refuses
 * ON_PREM mode, finds the agent named by the connection's device spec, and accepts only that
 * agent's registered key. On success it disconnects any connection still holding the agent and
 * stores the agent on the new connection under vpnNodeAgents, where the interface factory picks it
 * up once the socket forward request arrives.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration;
import com.sshtools.common.auth.AbstractPublicKeyAuthenticationProvider;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VPNNodeAgentPublicKeyAuthenticationProvider extends AbstractPublicKeyAuthenticationProvider {

	private static Logger LOG = LoggerFactory.getLogger(VPNNodeAgentPublicKeyAuthenticationProvider.class);

	@Autowired
	private VPNNodeAgentService nodeAgentService;

	@Autowired
	private VPNNodeAgentHelper helper;

	@Override
	public boolean isAuthorizedKey(SshPublicKey key, SshConnection con) throws IOException {
		
		var fullUsername = con.getUsername();
		LOG.info("VPN node agent authentication for {}", fullUsername);
		
		try (var ctx = helper.tryAs(con)) {
			LOG.info("Now in context of user {} in tenant {}", ctx.user().get().getName(), ctx.tenant().map(ten -> ten.getName()).orElse("<none>"));

			var mode = nodeAgentService.resolveMode();
			if (mode == VPNConfiguration.VPNMode.ON_PREM) {
				// The catch below turns this into a false result, so ON_PREM mode rejects every
				// key instead of failing the connection.
				throw new UnsupportedOperationException("VPN mode " + mode + " prevents use of the SSH interface.");
			}

			VPNNodeAgent nodeAgent = nodeAgentService.getNodeAgentByName(ctx.spec().device());
			if (nodeAgent != null && SshKeyUtils.getPublicKey(nodeAgent.getPublicKey()).equals(key)) {
				// An older connection for the same agent is disconnected before this one is
				// accepted.
				nodeAgentService.getAttachedNodeAgent(nodeAgent).ifPresent(attached -> {
					LOG.info("Disconnecting stale node agent.");
					attached.getConnection().disconnect();
				});
				con.setProperty("vpnNodeAgents", nodeAgent);
				LOG.info("Attached node agent, waiting for unix domain socket");
				return true;
			} else
				LOG.info("Not a VPN node agent key. Got {}", key.getFingerprint());
		} catch (Exception e) {

			if (LOG.isDebugEnabled()) {
				LOG.error("Failed to check VPN node agent public keys.", e);
			} else {
				LOG.error("Failed to check VPN node agent public keys. {}", e.getMessage());
			}
		}
		// An unknown agent, a key mismatch or any exception during the lookup all end here as
		// false.
		return false;
	}
}
