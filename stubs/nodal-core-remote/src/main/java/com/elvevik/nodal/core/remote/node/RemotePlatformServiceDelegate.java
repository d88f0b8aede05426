/*
 * Stand-in for the maker's remote VPN platform library: exports a platform service on D-Bus (at
 * RemotePlatformService.OBJECT_PATH) until closed. Only addresses the filter accepts are listed or
 * may be worked on; an address that does not exist yet is tested by its name alone. Written from
 * its callers in this repository.
 */
package com.elvevik.nodal.core.remote.node;

import com.elvevik.nodal.core.lib.NATMode;
import com.elvevik.nodal.core.lib.NetworkInterfaceInfo;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.nodal.core.lib.PlatformService.Gateway;
import com.elvevik.nodal.core.lib.VpnAdapter;
import com.elvevik.nodal.core.lib.VpnAddress;
import com.elvevik.nodal.core.lib.VpnConfiguration;
import com.elvevik.nodal.core.lib.VpnPeerInformation;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.exceptions.DBusExecutionException;

public final class RemotePlatformServiceDelegate implements Closeable {

	/** Stands for an address that does not exist yet, so the filter can judge it by name. */
	private record Named(String nativeName) implements VpnAddress {
		@Override
		public String name() {
			return nativeName;
		}

		@Override
		public String displayName() {
			return nativeName;
		}

		@Override
		public boolean isLoopback() {
			return false;
		}

		@Override
		public boolean isUp() {
			return false;
		}

		@Override
		public void up() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getMac() {
			return null;
		}

		@Override
		public Optional<NetworkInterfaceInfo<?>> networkInterface() {
			return Optional.empty();
		}
	}

	private final DBusConnection connection;
	private final PlatformService<?> platform;
	private final Predicate<VpnAddress> filter;

	public RemotePlatformServiceDelegate(PlatformService<?> platform, DBusConnection connection,
			Predicate<VpnAddress> filter) throws DBusException {
		this.platform = platform;
		this.connection = connection;
		this.filter = filter;
		connection.exportObject(RemotePlatformService.OBJECT_PATH, new Exported());
	}

	@Override
	public void close() throws IOException {
		connection.unExportObject(RemotePlatformService.OBJECT_PATH);
	}

	static RemotePlatformService.RemoteNic nic(Optional<? extends NetworkInterfaceInfo<?>> nic) {
		return nic.map(n -> new RemotePlatformService.RemoteNic(n.getName(), n.getDisplayName(),
				Stream.of(n.getInterfaceAddresses()).map(a -> new RemotePlatformService.RemoteInterfaceAddress(
						a.getAddress(), a.getBroadcast(), a.getNetworkPrefixLength()))
						.toArray(RemotePlatformService.RemoteInterfaceAddress[]::new)))
				.orElseGet(() -> new RemotePlatformService.RemoteNic("", "", new RemotePlatformService.RemoteInterfaceAddress[0]));
	}

	static RemotePlatformService.RemoteAddress address(VpnAddress a) {
		return new RemotePlatformService.RemoteAddress(a.name(), a.nativeName(), a.displayName(), a.isLoopback(),
				a.isUp(), a.getMac() == null ? "" : a.getMac(), nic(a.networkInterface()));
	}

	static RemotePlatformService.RemotePeerInformation peer(VpnPeerInformation p) {
		return new RemotePlatformService.RemotePeerInformation(p.publicKey(), p.lastHandshake().toEpochMilli(), p.tx(),
				p.rx(), p.remoteAddress().map(r -> r.getHostString() + ":" + r.getPort()).orElse(""),
				p.allowedIps().toArray(String[]::new));
	}

	private final class Exported implements RemotePlatformService {

		@Override
		public String getObjectPath() {
			return OBJECT_PATH;
		}

		@Override
		public boolean adapterExists(String nativeName) {
			return platform.adapterExists(nativeName) && permitted(nativeName);
		}

		@Override
		public boolean addressExists(String nativeName) {
			return platform.addressExists(nativeName) && permitted(nativeName);
		}

		@Override
		public String[] adapters() {
			return platform.adapters().stream().map(VpnAdapter::address).filter(filter).map(VpnAddress::nativeName)
					.toArray(String[]::new);
		}

		@Override
		public RemoteAddress[] addresses() {
			return platform.addresses().stream().filter(filter).map(RemotePlatformServiceDelegate::address)
					.toArray(RemoteAddress[]::new);
		}

		@Override
		public RemoteNic[] bestLocalNics() {
			return platform.getBestLocalNics().stream().map(n -> nic(Optional.of(n))).toArray(RemoteNic[]::new);
		}

		@Override
		public String[] defaultGateway() {
			return platform.defaultGateway().map(g -> new String[] { g.nativeIface(), g.address() })
					.orElse(new String[0]);
		}

		@Override
		public void setDefaultGateway(String[] gateway) {
			platform.defaultGateway(gateway.length == 0 ? Optional.empty() : Optional.of(new Gateway(gateway[0], gateway[1])));
		}

		@Override
		public boolean isIpForwardingEnabledOnSystem() {
			return platform.isIpForwardingEnabledOnSystem();
		}

		@Override
		public void setIpForwardingEnabledOnSystem(boolean enabled) {
			platform.setIpForwardingEnabledOnSystem(enabled);
		}

		@Override
		public boolean hasDns() {
			return platform.dns().isPresent();
		}

		@Override
		public RemoteDNSEntry[] dnsEntries() {
			return io(() -> platform.dns().map(d -> io(() -> d.entries())).orElse(List.of()).stream()
					.map(e -> new RemoteDNSEntry(e.iface(), e.ipv4Servers(), e.ipv6Servers(), e.domains()))
					.toArray(RemoteDNSEntry[]::new));
		}

		@Override
		public String start(String interfaceName, String configuration) {
			check(interfaceName);
			return io(() -> platform.start(interfaceName, VpnConfiguration.parse(configuration)).address().nativeName());
		}

		@Override
		public void stop(String nativeName) {
			check(nativeName);
			io(() -> {
				platform.stop(nativeName);
				return null;
			});
		}

		@Override
		public void up(String nativeName) {
			check(nativeName);
			platform.addresses().stream().filter(a -> a.nativeName().equals(nativeName)).findFirst()
					.orElseThrow(() -> new DBusExecutionException("No address " + nativeName + ".")).up();
		}

		@Override
		public RemoteAddress adapterAddress(String nativeName) {
			return address(adapter(nativeName).address());
		}

		@Override
		public String adapterConfiguration(String nativeName) {
			return adapter(nativeName).configuration().write();
		}

		@Override
		public RemoteInterfaceInformation adapterInformation(String nativeName) {
			var i = adapter(nativeName).information();
			return new RemoteInterfaceInformation(i.interfaceName(), i.publicKey(),
					i.privateKey() == null ? "" : i.privateKey(), i.listenPort().orElse(0), i.fwmark().orElse(0), i.tx(),
					i.rx(), i.lastHandshake().toEpochMilli(), i.error().orElse(""),
					i.peers().stream().map(RemotePlatformServiceDelegate::peer).toArray(RemotePeerInformation[]::new));
		}

		@Override
		public RemotePeerInformation peerInformation(String nativeName, String publicKey) {
			return peer(io(() -> adapter(nativeName).information(publicKey)));
		}

		@Override
		public void append(String nativeName, String configuration) {
			var adapter = adapter(nativeName);
			io(() -> {
				adapter.append(VpnConfiguration.parse(configuration));
				return null;
			});
		}

		@Override
		public void sync(String nativeName, String configuration) {
			var adapter = adapter(nativeName);
			io(() -> {
				adapter.sync(VpnConfiguration.parse(configuration));
				return null;
			});
		}

		@Override
		public void removePeer(String nativeName, String publicKey) {
			var adapter = adapter(nativeName);
			io(() -> {
				adapter.remove(publicKey);
				return null;
			});
		}

		@Override
		public String[] nat(String nativeName) {
			var adapter = adapter(nativeName);
			return io(() -> adapter.nat()).map(n -> Stream
					.concat(Stream.of(n instanceof NATMode.SNAT ? "SNAT" : "MASQUERADE"), n.names().stream())
					.toArray(String[]::new)).orElse(new String[0]);
		}

		@Override
		public void setNat(String nativeName, String[] nat) {
			var adapter = adapter(nativeName);
			io(() -> {
				if (nat.length == 0)
					adapter.nat(Optional.empty());
				else {
					var names = Set.copyOf(Arrays.asList(nat).subList(1, nat.length));
					adapter.nat(Optional.of("SNAT".equals(nat[0]) ? NATMode.SNAT.forNames(names)
							: NATMode.MASQUERADE.forNames(names)));
				}
				return null;
			});
		}

		private VpnAdapter adapter(String nativeName) {
			check(nativeName);
			return platform.adapters().stream().filter(a -> a.address().nativeName().equals(nativeName)).findFirst()
					.orElseThrow(() -> new DBusExecutionException("No adapter " + nativeName + "."));
		}

		private boolean permitted(String nativeName) {
			return filter.test(platform.addresses().stream().filter(a -> a.nativeName().equals(nativeName))
					.map(a -> (VpnAddress) a).findFirst().orElseGet(() -> new Named(nativeName)));
		}

		private void check(String nativeName) {
			if (!permitted(nativeName))
				throw new DBusExecutionException(nativeName + " may not be managed remotely.");
		}
	}

	private interface IoCall<T> {
		T call() throws IOException;
	}

	private static <T> T io(IoCall<T> call) {
		try {
			return call.call();
		} catch (IOException e) {
			throw new DBusExecutionException(e.getMessage(), e);
		}
	}
}
