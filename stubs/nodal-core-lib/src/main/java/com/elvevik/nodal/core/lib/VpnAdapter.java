/* Stand-in (VPN driver library): a WireGuard interface that is up on the platform. */
package com.elvevik.nodal.core.lib;

import java.io.IOException;
import java.util.Optional;

public interface VpnAdapter {

	VpnAddress address();

	VpnAdapterConfiguration configuration();

	VpnInterfaceInformation information();

	VpnPeerInformation information(String publicKey) throws IOException;

	/** Adds the configuration's peers, replacing peers of the same key. */
	void append(VpnAdapterConfiguration configuration) throws IOException;

	/** Makes the interface's peers exactly the configuration's. */
	void sync(VpnAdapterConfiguration configuration) throws IOException;

	void remove(String publicKey) throws IOException;

	Optional<NATMode> nat() throws IOException;

	void nat(Optional<NATMode> nat) throws IOException;
}
