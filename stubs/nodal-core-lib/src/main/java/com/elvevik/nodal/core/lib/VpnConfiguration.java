/*
 * Stand-in (VPN driver library): a whole WireGuard configuration as wg-quick takes it: the
 * interface settings plus addresses, DNS and scripts. write() and parse(...) turn it into and
 * from WireGuard's INI text; sections that WireGuard does not know are skipped.
 */
package com.elvevik.nodal.core.lib;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class VpnConfiguration extends VpnAdapterConfiguration {

	public final static class Builder extends VpnAdapterConfiguration.AbstractBuilder<Builder> {
		private List<String> addresses = new ArrayList<>();
		private List<String> dns = new ArrayList<>();
		private List<String> preUp = new ArrayList<>();
		private List<String> postUp = new ArrayList<>();
		private List<String> preDown = new ArrayList<>();
		private List<String> postDown = new ArrayList<>();

		@Override
		public Builder fromConfiguration(VpnAdapterConfiguration configuration) {
			super.fromConfiguration(configuration);
			if (configuration instanceof VpnConfiguration cfg) {
				addresses = new ArrayList<>(cfg.addresses);
				dns = new ArrayList<>(cfg.dns);
				preUp = new ArrayList<>(cfg.preUp);
				postUp = new ArrayList<>(cfg.postUp);
				preDown = new ArrayList<>(cfg.preDown);
				postDown = new ArrayList<>(cfg.postDown);
			}
			return this;
		}

		public Builder withAddresses(String... addresses) {
			this.addresses = new ArrayList<>(Arrays.asList(addresses));
			return this;
		}

		public Builder withDns(Collection<String> dns) {
			this.dns = new ArrayList<>(dns);
			return this;
		}

		public Builder withPreUp(String... scripts) {
			preUp = new ArrayList<>(Arrays.asList(scripts));
			return this;
		}

		public Builder withPostUp(String... scripts) {
			postUp = new ArrayList<>(Arrays.asList(scripts));
			return this;
		}

		public Builder withPreDown(String... scripts) {
			preDown = new ArrayList<>(Arrays.asList(scripts));
			return this;
		}

		public Builder withPostDown(String... scripts) {
			postDown = new ArrayList<>(Arrays.asList(scripts));
			return this;
		}

		public VpnConfiguration build() {
			return new VpnConfiguration(this);
		}
	}

	/** Reads WireGuard INI text, e.g. what write() gives. */
	public static VpnConfiguration parse(String text) {
		var bldr = new Builder();
		String section = "";
		VpnPeer.Builder peer = null;
		var peers = new ArrayList<VpnPeer>();
		for (var raw : text.split("\\r?\\n")) {
			var line = raw.strip();
			if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
				continue;
			if (line.startsWith("[")) {
				if (peer != null)
					peers.add(peer.build());
				section = line;
				peer = section.equalsIgnoreCase("[Peer]") ? new VpnPeer.Builder() : null;
				continue;
			}
			var idx = line.indexOf('=');
			if (idx == -1)
				continue;
			var key = line.substring(0, idx).strip().toLowerCase();
			var val = line.substring(idx + 1).strip();
			if (peer != null) {
				switch (key) {
				case "publickey" -> peer.withPublicKey(val);
				case "presharedkey" -> peer.withPresharedKey(val);
				case "endpoint" -> peer.withEndpoint(val);
				case "allowedips" -> peer.withAllowedIps(list(val));
				case "persistentkeepalive" -> peer.withPersistentKeepalive(Integer.parseInt(val));
				default -> {
				}
				}
			} else if (section.equalsIgnoreCase("[Interface]")) {
				switch (key) {
				case "privatekey" -> bldr.withPrivateKey(val);
				case "publickey" -> bldr.withPublicKey(val);
				case "listenport" -> bldr.withListenPort(Integer.parseInt(val));
				case "fwmark" -> bldr.withFwMark(Integer.decode(val));
				case "address" -> bldr.addresses.addAll(list(val));
				case "dns" -> bldr.dns.addAll(list(val));
				case "preup" -> bldr.preUp.add(val);
				case "postup" -> bldr.postUp.add(val);
				case "predown" -> bldr.preDown.add(val);
				case "postdown" -> bldr.postDown.add(val);
				default -> {
				}
				}
			}
		}
		if (peer != null)
			peers.add(peer.build());
		return bldr.withPeers(peers).build();
	}

	private static List<String> list(String val) {
		return Arrays.stream(val.split(",")).map(String::strip).filter(s -> !s.isEmpty()).toList();
	}

	private final List<String> addresses;
	private final List<String> dns;
	private final List<String> preUp;
	private final List<String> postUp;
	private final List<String> preDown;
	private final List<String> postDown;

	private VpnConfiguration(Builder bldr) {
		super(bldr);
		addresses = List.copyOf(bldr.addresses);
		dns = List.copyOf(bldr.dns);
		preUp = List.copyOf(bldr.preUp);
		postUp = List.copyOf(bldr.postUp);
		preDown = List.copyOf(bldr.preDown);
		postDown = List.copyOf(bldr.postDown);
	}

	public List<String> addresses() {
		return addresses;
	}

	public List<String> dns() {
		return dns;
	}

	@Override
	void writeInterface(StringWriter wtr) {
		super.writeInterface(wtr);
		if (!addresses.isEmpty())
			line(wtr, "Address", String.join(", ", addresses));
		if (!dns.isEmpty())
			line(wtr, "DNS", String.join(", ", dns));
		preUp.forEach(s -> line(wtr, "PreUp", s));
		postUp.forEach(s -> line(wtr, "PostUp", s));
		preDown.forEach(s -> line(wtr, "PreDown", s));
		postDown.forEach(s -> line(wtr, "PostDown", s));
	}
}
