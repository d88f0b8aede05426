/*
 * Checks one VPN peer, identified by its public key on a given network, and deauthorizes its
 * device once it has been inactive past its client's expiry time. execute looks up the network's
 * VPN adapter and supplemental node service, then queues the check on that service and waits for
 * it to finish. The inherited calcRealLastHandshake supplies the handshake time that the expiry is
 * measured from. If reading the peer's information throws IOException, the device is deauthorized
 * anyway.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.TenantTask;
import com.elvevik.api.scheduler.TenantTaskConfig;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;
import com.sshtools.gardensched.Affinity;
import com.sshtools.gardensched.TaskConfig;

import java.io.IOException;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TaskConfig(affinity = Affinity.ANY, bundle = "networks", key = "deauthorizePeerJob")
@TenantTaskConfig(allowTenantRunNow = false, allowRunNow = false, allowCancel = true, allowTenantCancel = true)
public class DeauthorizePeerJob extends AbstractPeerInactivityJob implements TenantTask, ScheduledTask {

	private static final long serialVersionUID = -939227863588175608L;

	static Logger LOG = LoggerFactory.getLogger(DeauthorizePeerJob.class);

	@Autowired
	private NetworkService networkService;

	@Autowired
	private VPNNodeAgentService nodeAgentService;

	@Autowired
	private NetworkStateService networkStateService;

	private String pubkey;
	private Network network;

	public DeauthorizePeerJob() {
	}
	
	/**
	 * These two values select which peer execute checks; the no-argument constructor leaves them
	 * unset.
	 */
	public DeauthorizePeerJob(Network network, String pubkey) {
		this.pubkey = pubkey;
		this.network = network;
	}

	@Override
	public void execute() throws Exception {

		var nstate = networkStateService.get(network);
		var adapter = nstate.vpn().adapter();
		var supplemental = nodeAgentService.supplementalFor(network)
				.orElseThrow(() -> new IllegalStateException("Cannot find platform service for this device, is the node down?"));
		// Calling get on the result keeps execute from returning until the queued check has
		// finished.
		supplemental.getQueue().submit(() -> 
		
			deviceDatabase.getOr(NetworkDevice.class, SearchField.eq("publicKey", pubkey)).ifPresent(dev -> {
				try {
					var updatedPeerInfo = adapter.information(pubkey); 
					var lastHandshake = calcRealLastHandshake(updatedPeerInfo, dev);
					var expireOn  = dev.getClient().getExpiryTime(dev, lastHandshake); 
					var now = Instant.now();
					// With an expiry of 10:00 and now at 10:05, this logs and falls through to
					// deauthorize; otherwise return leaves the device authorized.
					if (now.isAfter(expireOn)) 
						LOG.info("Peer {} [{}] has exceeded inactivity timeout and will now be de-authorized.", pubkey, dev.getUuid());
					else 
						return;
				} catch (IOException ioe) {
					// Falls through to the deauthorize call below.
					LOG.warn("Peer {} had disappeared by the time the inactivity time rang, removing anyway.", pubkey);
				}
				networkService.deauthorize(dev);
			})
		).get();
	}
}
