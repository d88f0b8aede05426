/* Stand-in (VPN driver library): the live state of a running interface and its peers. */
package com.elvevik.nodal.core.lib;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

public interface VpnInterfaceInformation {

	String interfaceName();

	String publicKey();

	String privateKey();

	Optional<Integer> listenPort();

	Optional<Integer> fwmark();

	long tx();

	long rx();

	/** The latest handshake of any peer. */
	Instant lastHandshake();

	Optional<String> error();

	List<VpnPeerInformation> peers();

	default Optional<VpnPeerInformation> peer(String publicKey) {
		return peers().stream().filter(p -> p.publicKey().equals(publicKey)).findFirst();
	}
}
