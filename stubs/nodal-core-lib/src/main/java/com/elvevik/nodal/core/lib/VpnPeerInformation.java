/* Stand-in (VPN driver library): the live state of one peer of a running interface. */
package com.elvevik.nodal.core.lib;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

public interface VpnPeerInformation {

	String publicKey();

	/** Epoch (0) when the peer never completed a handshake. */
	Instant lastHandshake();

	long tx();

	long rx();

	Optional<InetSocketAddress> remoteAddress();

	List<String> allowedIps();
}
