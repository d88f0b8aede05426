/*
 * Stand-in for the maker's operating-system VPN layer: the network device layer kept in memory.
 * WireGuard interfaces with their peers and NAT, the DNS entries they bring, IP forwarding and the
 * default gateway live only in this object; the machine's own interfaces and addresses are listed
 * from java.net.NetworkInterface (and, on Linux, /sys/class/net for those without addresses) and are not changed;
 * the default gateway starts as the system's (/proc/net/route) and the interface of the system's default route
 * lists the system resolver's servers and search domains (/etc/resolv.conf). No traffic passes: a peer's last
 * handshake, the address it was seen from and its counters stay empty unless record(...) sets them, as a kernel
 * would on traffic; down(...) takes an interface down here as a pulled cable would.
 */
package com.elvevik.nodal.core.os;

import com.elvevik.nodal.core.lib.DNSProvider;
import com.elvevik.nodal.core.lib.InterfaceAddressInfo;
import com.elvevik.nodal.core.lib.NATMode;
import com.elvevik.nodal.core.lib.NetworkInterfaceInfo;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.nodal.core.lib.SystemContext;
import com.elvevik.nodal.core.lib.Vpn;
import com.elvevik.nodal.core.lib.VpnAdapter;
import com.elvevik.nodal.core.lib.VpnAdapterConfiguration;
import com.elvevik.nodal.core.lib.VpnAddress;
import com.elvevik.nodal.core.lib.VpnConfiguration;
import com.elvevik.nodal.core.lib.VpnInterfaceInformation;
import com.elvevik.nodal.core.lib.VpnPeer;
import com.elvevik.nodal.core.lib.VpnPeerInformation;
import com.elvevik.nodal.core.lib.util.Keys;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public final class InMemoryPlatformService implements PlatformService<InMemoryPlatformService.Address> {

	/** A network interface and its addresses. */
	public record Nic(String getName, String getDisplayName, InterfaceAddressInfo[] getInterfaceAddresses)
			implements NetworkInterfaceInfo<Address> {
	}

	/** One of the machine's interfaces, or a WireGuard interface of this platform. */
	public final class Address implements VpnAddress {
		private final String name;
		private final String displayName;
		private final boolean loopback;
		private final boolean up;
		private final String mac;
		private final Nic nic;

		private Address(String name, String displayName, boolean loopback, boolean up, String mac, Nic nic) {
			this.name = name;
			this.displayName = displayName;
			this.loopback = loopback;
			this.up = up;
			this.mac = mac;
			this.nic = nic;
		}

		@Override
		public String name() {
			return name;
		}

		@Override
		public String nativeName() {
			return name;
		}

		@Override
		public String displayName() {
			return displayName;
		}

		@Override
		public boolean isLoopback() {
			return loopback;
		}

		@Override
		public boolean isUp() {
			synchronized (InMemoryPlatformService.this) {
				return !downNames.contains(name) && (up || upNames.contains(name));
			}
		}

		@Override
		public void up() {
			synchronized (InMemoryPlatformService.this) {
				upNames.add(name);
				downNames.remove(name);
			}
		}

		@Override
		public String getMac() {
			return mac;
		}

		@Override
		public Optional<Nic> networkInterface() {
			return Optional.of(nic);
		}
	}

	record Info(String interfaceName, String publicKey, String privateKey, Optional<Integer> listenPort,
			Optional<Integer> fwmark, long tx, long rx, Instant lastHandshake, Optional<String> error,
			List<VpnPeerInformation> peers) implements VpnInterfaceInformation {
	}

	/** What the interface saw of a peer. */
	private record Seen(Instant lastHandshake, Optional<InetSocketAddress> remoteAddress, long tx, long rx) {
	}

	record PeerInfo(String publicKey, Instant lastHandshake, long tx, long rx, Optional<InetSocketAddress> remoteAddress,
			List<String> allowedIps) implements VpnPeerInformation {
	}

	/** A WireGuard interface; its configuration holds the listen port in use. */
	final class Adapter implements VpnAdapter {
		private final String name;
		private final String publicKey;
		private VpnConfiguration configuration;
		private Optional<NATMode> nat = Optional.empty();
		private final Map<String, Seen> seen = new LinkedHashMap<>();

		private Adapter(String name, VpnConfiguration configuration, int port) {
			this.name = name;
			this.configuration = new VpnConfiguration.Builder().fromConfiguration(configuration).withListenPort(port)
					.build();
			publicKey = configuration.privateKey() == null ? configuration.publicKey()
					: Keys.pubkey(Base64.getDecoder().decode(configuration.privateKey())).getBase64PublicKey();
		}

		@Override
		public Address address() {
			synchronized (InMemoryPlatformService.this) {
				var addrs = configuration.addresses().stream().map(a -> {
					var idx = a.indexOf('/');
					return idx == -1 ? new InterfaceAddressInfo(a, "", a.contains(":") ? 128 : 32)
							: new InterfaceAddressInfo(a.substring(0, idx), "", Integer.parseInt(a.substring(idx + 1)));
				}).toArray(InterfaceAddressInfo[]::new);
				return new Address(name, name, false, true, null, new Nic(name, name, addrs));
			}
		}

		@Override
		public VpnAdapterConfiguration configuration() {
			synchronized (InMemoryPlatformService.this) {
				return configuration;
			}
		}

		@Override
		public VpnInterfaceInformation information() {
			synchronized (InMemoryPlatformService.this) {
				var peers = configuration.peers().stream().map(this::peerInfo).toList();
				return new Info(name, publicKey, configuration.privateKey(), configuration.listenPort(),
						configuration.fwMark(), peers.stream().mapToLong(PeerInfo::tx).sum(), peers.stream().mapToLong(PeerInfo::rx).sum(),
						peers.stream().map(PeerInfo::lastHandshake).max(Instant::compareTo).orElse(Instant.EPOCH), Optional.empty(),
						peers.stream().<VpnPeerInformation>map(p -> p).toList());
			}
		}

		@Override
		public VpnPeerInformation information(String publicKey) throws IOException {
			return information().peer(publicKey).orElseThrow(() -> new IOException(name + " has no peer " + publicKey));
		}

		@Override
		public void append(VpnAdapterConfiguration configuration) throws IOException {
			synchronized (InMemoryPlatformService.this) {
				this.configuration = new VpnConfiguration.Builder().fromConfiguration(this.configuration)
						.addPeers(configuration.peers().toArray(new VpnPeer[0])).build();
			}
		}

		@Override
		public void sync(VpnAdapterConfiguration configuration) throws IOException {
			synchronized (InMemoryPlatformService.this) {
				this.configuration = new VpnConfiguration.Builder().fromConfiguration(this.configuration)
						.withPeers(configuration.peers()).build();
			}
		}

		@Override
		public void remove(String publicKey) throws IOException {
			synchronized (InMemoryPlatformService.this) {
				this.configuration = new VpnConfiguration.Builder().fromConfiguration(this.configuration)
						.withPeers(configuration.peers().stream().filter(p -> !p.publicKey().equals(publicKey)).toList())
						.build();
				seen.remove(publicKey);
			}
		}

		@Override
		public Optional<NATMode> nat() throws IOException {
			synchronized (InMemoryPlatformService.this) {
				return nat;
			}
		}

		@Override
		public void nat(Optional<NATMode> nat) throws IOException {
			synchronized (InMemoryPlatformService.this) {
				this.nat = nat;
			}
		}

		/**
		 * A single host among the allowed IPs is listed as its address, the way the peer's address is read; the
		 * address a handshake came from is preferred to a configured endpoint.
		 */
		private PeerInfo peerInfo(VpnPeer peer) {
			var was = seen.getOrDefault(peer.publicKey(), new Seen(Instant.EPOCH, Optional.empty(), 0, 0));
			return new PeerInfo(peer.publicKey(), was.lastHandshake(), was.tx(), was.rx(), was.remoteAddress().or(() -> peer.endpoint().map(e -> {
				var idx = e.lastIndexOf(':');
				return InetSocketAddress.createUnresolved(e.substring(0, idx).replace("[", "").replace("]", ""),
						Integer.parseInt(e.substring(idx + 1)));
			})), peer.allowedIps().stream().map(ip -> ip.replaceFirst(ip.contains(":") ? "/128$" : "/32$", "")).toList());
		}
	}

	private final Map<String, Adapter> adapters = new LinkedHashMap<>();
	private final Set<String> upNames = new HashSet<>();
	private final Set<String> downNames = new HashSet<>();
	private Optional<Gateway> gateway = systemRoute().map(route -> new Gateway(route[0], route[1]));
	private boolean ipForwarding;

	public InMemoryPlatformService(SystemContext context) {
	}

	@Override
	public synchronized boolean adapterExists(String nativeName) {
		return adapters.containsKey(nativeName);
	}

	@Override
	public boolean addressExists(String nativeName) {
		return addresses().stream().anyMatch(a -> a.nativeName().equals(nativeName));
	}

	@Override
	public synchronized List<VpnAdapter> adapters() {
		return new ArrayList<>(adapters.values());
	}

	@Override
	public synchronized List<Address> addresses() {
		var all = new ArrayList<>(machineAddresses());
		adapters.values().forEach(a -> all.add(a.address()));
		return all;
	}

	@Override
	public Optional<NetworkInterfaceInfo<?>> getBestLocalNic() {
		return getBestLocalNics().stream().findFirst();
	}

	/** The machine's interfaces that are up, not loopback, and have an IPv4 address. */
	@Override
	public synchronized List<NetworkInterfaceInfo<?>> getBestLocalNics() {
		return machineAddresses().stream().filter(a -> a.isUp() && !a.isLoopback())
				.map(a -> a.nic).filter(n -> Stream.of(n.getInterfaceAddresses()).anyMatch(i -> !i.getAddress().contains(":")))
				.<NetworkInterfaceInfo<?>>map(n -> n).toList();
	}

	@Override
	public synchronized Optional<Gateway> defaultGateway() {
		return gateway;
	}

	@Override
	public synchronized void defaultGateway(Optional<Gateway> gateway) {
		this.gateway = gateway;
	}

	@Override
	public synchronized boolean isIpForwardingEnabledOnSystem() {
		return ipForwarding;
	}

	@Override
	public synchronized void setIpForwardingEnabledOnSystem(boolean enabled) {
		ipForwarding = enabled;
	}

	/** The DNS servers and domains of each running WireGuard interface, and the system resolver's on its default route's interface. */
	@Override
	public Optional<DNSProvider> dns() {
		return Optional.of(() -> {
			var entries = new ArrayList<DNSProvider.DNSEntry>();
			var route = systemRoute();
			var resolv = Path.of("/etc/resolv.conf");
			if (route.isPresent() && Files.isReadable(resolv)) {
				var dns = new ArrayList<String>();
				for (var line : Files.readAllLines(resolv)) {
					var words = line.strip().split("\\s+");
					if (words[0].equals("nameserver") || words[0].equals("search"))
						dns.addAll(Arrays.asList(words).subList(1, words.length));
				}
				entries.add(entry(route.get()[0], dns));
			}
			synchronized (InMemoryPlatformService.this) {
				adapters.values().stream().filter(a -> !a.configuration.dns().isEmpty()).forEach(a -> entries.add(entry(a.name, a.configuration.dns())));
			}
			return entries;
		});
	}

	private static DNSProvider.DNSEntry entry(String iface, List<String> dns) {
		return new DNSProvider.DNSEntry(iface, dns.stream().filter(s -> s.matches("[0-9.]+")).toArray(String[]::new),
				dns.stream().filter(s -> s.contains(":")).toArray(String[]::new),
				dns.stream().filter(s -> !s.matches("[0-9.]+") && !s.contains(":")).toArray(String[]::new));
	}

	/** The interface and gateway address of the system's IPv4 default route (Linux), if any. */
	private static Optional<String[]> systemRoute() {
		try {
			var routes = Path.of("/proc/net/route");
			if (!Files.isReadable(routes))
				return Optional.empty();
			for (var line : Files.readAllLines(routes)) {
				var cols = line.strip().split("\\s+");
				if (cols.length > 2 && cols[1].equals("00000000") && cols[2].matches("[0-9A-Fa-f]{8}") && !cols[2].equals("00000000")) {
					var hex = Integer.parseUnsignedInt(cols[2], 16);
					return Optional.of(new String[] { cols[0], (hex & 0xff) + "." + (hex >> 8 & 0xff) + "." + (hex >> 16 & 0xff) + "." + (hex >>> 24) });
				}
			}
			return Optional.empty();
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	/**
	 * Takes over an interface of the same name. Without a listen port, the first port from
	 * WireGuard's usual one that no other interface uses is taken.
	 */
	@Override
	public synchronized VpnAdapter start(String interfaceName, VpnConfiguration configuration) throws IOException {
		if (!adapters.containsKey(interfaceName)
				&& machineAddresses().stream().anyMatch(a -> a.nativeName().equals(interfaceName)))
			throw new IOException(interfaceName + " exists and is not a WireGuard interface.");
		var others = adapters.values().stream().filter(a -> !a.name.equals(interfaceName))
				.map(a -> a.configuration.listenPort().orElse(0)).toList();
		int port = configuration.listenPort().orElse(0);
		if (port == 0) {
			port = Vpn.DEFAULT_PORT;
			while (others.contains(port))
				port++;
		} else if (others.contains(port))
			throw new IOException("Port " + port + " is already used by another interface.");
		var adapter = new Adapter(interfaceName, configuration, port);
		adapters.put(interfaceName, adapter);
		return adapter;
	}

	/**
	 * Records what an interface saw of one of its peers: the time of its last handshake, the address that came
	 * from (null when unknown) and the bytes sent to and received from it so far.
	 */
	public synchronized void record(String interfaceName, String publicKey, Instant lastHandshake, InetSocketAddress from,
			long tx, long rx) throws IOException {
		var adapter = adapters.get(interfaceName);
		if (adapter == null || adapter.configuration.peers().stream().noneMatch(p -> p.publicKey().equals(publicKey)))
			throw new IOException(interfaceName + " has no peer " + publicKey + ".");
		adapter.seen.put(publicKey, new Seen(lastHandshake, Optional.ofNullable(from), tx, rx));
	}

	/** Takes one of the machine's interfaces down (up() brings it back). */
	public synchronized void down(String nativeName) {
		downNames.add(nativeName);
		upNames.remove(nativeName);
	}

	@Override
	public synchronized void stop(String nativeName) throws IOException {
		if (adapters.remove(nativeName) == null)
			throw new IOException("No interface " + nativeName + ".");
	}

	private List<Address> machineAddresses() {
		try {
			var list = new ArrayList<Address>();
			for (var nif : NetworkInterface.networkInterfaces().toList()) {
				var name = nif.getName();
				var infos = nif.getInterfaceAddresses().stream().map(ia -> {
					var host = ia.getAddress().getHostAddress();
					var idx = host.indexOf('%');
					return new InterfaceAddressInfo(idx == -1 ? host : host.substring(0, idx),
							ia.getBroadcast() == null ? "" : ia.getBroadcast().getHostAddress(),
							ia.getNetworkPrefixLength());
				}).toArray(InterfaceAddressInfo[]::new);
				list.add(new Address(name, nif.getDisplayName(), nif.isLoopback(), nif.isUp(), mac(nif.getHardwareAddress()),
						new Nic(name, nif.getDisplayName(), infos)));
			}
			/* Interfaces without addresses are not listed by Java. */
			var sys = Path.of("/sys/class/net");
			if (Files.isDirectory(sys)) {
				try (var links = Files.list(sys)) {
					for (var link : links.sorted().toList()) {
						var name = link.getFileName().toString();
						if (list.stream().anyMatch(a -> a.name.equals(name)) || !Files.isReadable(link.resolve("flags")))
							continue;
						var flags = Integer.decode(Files.readString(link.resolve("flags")).strip());
						var mac = Files.isReadable(link.resolve("address")) ? Files.readString(link.resolve("address")).strip() : "";
						list.add(new Address(name, name, (flags & 0x8) != 0, (flags & 0x1) != 0, mac.isEmpty() || mac.matches("[0:]+") ? null : mac,
								new Nic(name, name, new InterfaceAddressInfo[0])));
					}
				}
			}
			return list;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String mac(byte[] hw) {
		if (hw == null || hw.length == 0)
			return null;
		var parts = new ArrayList<String>();
		for (var b : hw)
			parts.add(String.format("%02x", b));
		return String.join(":", parts);
	}
}
