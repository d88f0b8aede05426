/*
 * Stand-in (VPN driver library): the configuration of a WireGuard interface as `wg` takes it:
 * private key, listen port, firewall mark and peers.
 */
package com.elvevik.nodal.core.lib;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

public class VpnAdapterConfiguration {

	@SuppressWarnings("unchecked")
	public static abstract class AbstractBuilder<B extends AbstractBuilder<B>> {
		Optional<String> privateKey = Optional.empty();
		Optional<String> publicKey = Optional.empty();
		Optional<Integer> listenPort = Optional.empty();
		Optional<Integer> fwMark = Optional.empty();
		List<VpnPeer> peers = new ArrayList<>();

		public B fromConfiguration(VpnAdapterConfiguration configuration) {
			privateKey = configuration.privateKey;
			publicKey = configuration.publicKey;
			listenPort = configuration.listenPort;
			fwMark = configuration.fwMark;
			peers = new ArrayList<>(configuration.peers);
			return (B) this;
		}

		public B withPrivateKey(String privateKey) {
			this.privateKey = Optional.ofNullable(privateKey).filter(s -> !s.isBlank());
			return (B) this;
		}

		public B withoutPrivateKey() {
			this.privateKey = Optional.empty();
			return (B) this;
		}

		public B withPublicKey(String publicKey) {
			this.publicKey = Optional.ofNullable(publicKey).filter(s -> !s.isBlank());
			return (B) this;
		}

		/** 0 or less means a port of the platform's choosing. */
		public B withListenPort(int listenPort) {
			this.listenPort = listenPort > 0 ? Optional.of(listenPort) : Optional.empty();
			return (B) this;
		}

		/** 0 or less means no mark. */
		public B withFwMark(int fwMark) {
			this.fwMark = fwMark > 0 ? Optional.of(fwMark) : Optional.empty();
			return (B) this;
		}

		/** Replaces all peers. */
		public B withPeers(Collection<VpnPeer> peers) {
			this.peers = new ArrayList<>(peers);
			return (B) this;
		}

		public B withPeers(VpnPeer... peers) {
			return withPeers(Arrays.asList(peers));
		}

		public B removePeers(String... publicKeys) {
			var keys = Arrays.asList(publicKeys);
			peers.removeIf(p -> keys.contains(p.publicKey()));
			return (B) this;
		}

		/** Adds peers, replacing any of the same public key. */
		public B addPeers(VpnPeer... peers) {
			var byKey = new LinkedHashMap<String, VpnPeer>();
			this.peers.forEach(p -> byKey.put(p.publicKey(), p));
			Arrays.asList(peers).forEach(p -> byKey.put(p.publicKey(), p));
			this.peers = new ArrayList<>(byKey.values());
			return (B) this;
		}
	}

	public final static class Builder extends AbstractBuilder<Builder> {
		public VpnAdapterConfiguration build() {
			return new VpnAdapterConfiguration(this);
		}
	}

	private final Optional<String> privateKey;
	private final Optional<String> publicKey;
	private final Optional<Integer> listenPort;
	private final Optional<Integer> fwMark;
	private final List<VpnPeer> peers;

	VpnAdapterConfiguration(AbstractBuilder<?> bldr) {
		privateKey = bldr.privateKey;
		publicKey = bldr.publicKey;
		listenPort = bldr.listenPort;
		fwMark = bldr.fwMark;
		peers = List.copyOf(bldr.peers);
	}

	public String privateKey() {
		return privateKey.orElse(null);
	}

	public String publicKey() {
		return publicKey.orElse(null);
	}

	public Optional<Integer> listenPort() {
		return listenPort;
	}

	public Optional<Integer> fwMark() {
		return fwMark;
	}

	public List<VpnPeer> peers() {
		return peers;
	}

	/** The configuration in WireGuard's INI text. */
	public String write() {
		var wtr = new StringWriter();
		wtr.append("[Interface]\n");
		writeInterface(wtr);
		for (var peer : peers) {
			wtr.append("\n[Peer]\n");
			line(wtr, "PublicKey", peer.publicKey());
			peer.presharedKey().ifPresent(k -> line(wtr, "PresharedKey", k));
			peer.endpoint().ifPresent(e -> line(wtr, "Endpoint", e));
			if (!peer.allowedIps().isEmpty())
				line(wtr, "AllowedIPs", String.join(", ", peer.allowedIps()));
			peer.persistentKeepalive().ifPresent(k -> line(wtr, "PersistentKeepalive", String.valueOf(k)));
		}
		return wtr.toString();
	}

	/** Without a private key, the public key is written in its place. */
	void writeInterface(StringWriter wtr) {
		privateKey.ifPresentOrElse(k -> line(wtr, "PrivateKey", k),
				() -> publicKey.ifPresent(k -> line(wtr, "PublicKey", k)));
		listenPort.ifPresent(p -> line(wtr, "ListenPort", String.valueOf(p)));
		fwMark.ifPresent(m -> line(wtr, "FwMark", String.valueOf(m)));
	}

	static void line(StringWriter wtr, String key, String value) {
		wtr.append(key).append(" = ").append(value).append('\n');
	}
}
