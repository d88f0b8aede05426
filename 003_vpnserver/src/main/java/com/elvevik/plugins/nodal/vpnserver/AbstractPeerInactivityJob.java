package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.nodal.core.lib.VpnPeerInformation;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractPeerInactivityJob {
	
	@Autowired
	protected TenantAwareObjectDatabase<NetworkDevice> deviceDatabase;

	static Logger LOG = LoggerFactory.getLogger(AbstractPeerInactivityJob.class);

	/**
	 * Returns the peer's last handshake, or the device's creation time when the peer reports none
	 * (epoch millisecond 0). The first real handshake also marks the device as used and saves it.
	 * That save happens once, because later calls see isUsed() already set.
	 */
	protected Instant calcRealLastHandshake(VpnPeerInformation peerInfo, NetworkDevice dev) {
		var lastHandshake = peerInfo.lastHandshake();
		if ( lastHandshake.toEpochMilli() == 0) {
			// Devices which have connected before the postup scripts have run with
			// the deauthjob set for instance will not have this artifact. So we have to
			// provide one here to arrive at a more reliable peroid of inactivity timeout
			// compared to that configured for the general startup period
			lastHandshake = dev.getCreated().toInstant();
		} else {
			// Got a handshake, so this is no longer just a device authorized, but is now
			// considered used.
			if(!dev.isUsed()) {
				dev.setUsed(true);
				LOG.info("Device is now used, timeout will be general handshake timeout.");
				deviceDatabase.saveOrUpdate(dev);
			}
		}
		return lastHandshake;
	}
}
