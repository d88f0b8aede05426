/* Stand-in (VPN driver library): a WireGuard [Peer] section. */
package com.elvevik.nodal.core.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public record VpnPeer(String publicKey, Optional<String> presharedKey, Optional<String> endpoint, List<String> allowedIps,
		Optional<Integer> persistentKeepalive) {

	public final static class Builder {
		private String publicKey;
		private Optional<String> presharedKey = Optional.empty();
		private Optional<String> endpoint = Optional.empty();
		private List<String> allowedIps = new ArrayList<>();
		private Optional<Integer> persistentKeepalive = Optional.empty();

		public Builder withPublicKey(String publicKey) {
			this.publicKey = publicKey;
			return this;
		}

		/** Blank means none. */
		public Builder withPresharedKey(String presharedKey) {
			this.presharedKey = Optional.ofNullable(presharedKey).filter(s -> !s.isBlank());
			return this;
		}

		public Builder withEndpoint(String endpoint) {
			this.endpoint = Optional.ofNullable(endpoint).filter(s -> !s.isBlank());
			return this;
		}

		public Builder withAllowedIps(Collection<String> allowedIps) {
			this.allowedIps = new ArrayList<>(allowedIps);
			return this;
		}

		public Builder withAllowedIps(String... allowedIps) {
			return withAllowedIps(Arrays.asList(allowedIps));
		}

		/** Seconds; 0 or less means off. */
		public Builder withPersistentKeepalive(int seconds) {
			this.persistentKeepalive = seconds > 0 ? Optional.of(seconds) : Optional.empty();
			return this;
		}

		public VpnPeer build() {
			if (publicKey == null || publicKey.isBlank())
				throw new IllegalStateException("A peer needs a public key.");
			return new VpnPeer(publicKey, presharedKey, endpoint, List.copyOf(allowedIps), persistentKeepalive);
		}
	}
}
