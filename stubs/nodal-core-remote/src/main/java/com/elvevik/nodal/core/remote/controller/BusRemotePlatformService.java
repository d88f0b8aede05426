/*
 * Stand-in for the maker's remote VPN platform library: a platform service whose work is done by
 * the platform service that another process exports on D-Bus (see RemotePlatformServiceDelegate).
 * Failures of the other side that the platform service API reports as IOException arrive as such; a
 * lost bus connection arrives as dbus-java's NotConnected.
 * Written from its callers in this repository.
 */
package com.elvevik.nodal.core.remote.controller;

import com.elvevik.nodal.core.lib.DNSProvider;
import com.elvevik.nodal.core.lib.InterfaceAddressInfo;
import com.elvevik.nodal.core.lib.NATMode;
import com.elvevik.nodal.core.lib.NetworkInterfaceInfo;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.nodal.core.lib.SystemContext;
import com.elvevik.nodal.core.lib.VpnAdapter;
import com.elvevik.nodal.core.lib.VpnAdapterConfiguration;
import com.elvevik.nodal.core.lib.VpnAddress;
import com.elvevik.nodal.core.lib.VpnConfiguration;
import com.elvevik.nodal.core.lib.VpnInterfaceInformation;
import com.elvevik.nodal.core.lib.VpnPeerInformation;
import com.elvevik.nodal.core.remote.node.RemotePlatformService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.exceptions.DBusExecutionException;
import org.freedesktop.dbus.exceptions.NotConnected;

public final class BusRemotePlatformService implements PlatformService<BusRemotePlatformService.RemoteVpnAddress> {

	public record RemoteNic(String getName, String getDisplayName, InterfaceAddressInfo[] getInterfaceAddresses)
			implements NetworkInterfaceInfo<RemoteVpnAddress> {

		static Optional<RemoteNic> of(RemotePlatformService.RemoteNic nic) {
			return nic.name.isEmpty() ? Optional.empty()
					: Optional.of(new RemoteNic(nic.name, nic.displayName, Stream.of(nic.addresses)
							.map(a -> new InterfaceAddressInfo(a.address, a.broadcast, a.prefix))
							.toArray(InterfaceAddressInfo[]::new)));
		}
	}

	/** An address as the other side listed it; up() brings it up over there. */
	public final class RemoteVpnAddress implements VpnAddress {
		private final RemotePlatformService.RemoteAddress address;

		private RemoteVpnAddress(RemotePlatformService.RemoteAddress address) {
			this.address = address;
		}

		@Override
		public String name() {
			return address.name;
		}

		@Override
		public String nativeName() {
			return address.nativeName;
		}

		@Override
		public String displayName() {
			return address.displayName;
		}

		@Override
		public boolean isLoopback() {
			return address.loopback;
		}

		@Override
		public boolean isUp() {
			return address.up;
		}

		@Override
		public void up() {
			remote.up(address.nativeName);
		}

		@Override
		public String getMac() {
			return address.mac.isEmpty() ? null : address.mac;
		}

		@Override
		public Optional<RemoteNic> networkInterface() {
			return RemoteNic.of(address.nic);
		}
	}

	record Info(String interfaceName, String publicKey, String privateKey, Optional<Integer> listenPort,
			Optional<Integer> fwmark, long tx, long rx, Instant lastHandshake, Optional<String> error,
			List<VpnPeerInformation> peers) implements VpnInterfaceInformation {
	}

	record PeerInfo(String publicKey, Instant lastHandshake, long tx, long rx, Optional<InetSocketAddress> remoteAddress,
			List<String> allowedIps) implements VpnPeerInformation {

		static PeerInfo of(RemotePlatformService.RemotePeerInformation p) {
			Optional<InetSocketAddress> remote = Optional.empty();
			if (!p.remoteAddress.isEmpty()) {
				var idx = p.remoteAddress.lastIndexOf(':');
				remote = Optional.of(InetSocketAddress.createUnresolved(p.remoteAddress.substring(0, idx),
						Integer.parseInt(p.remoteAddress.substring(idx + 1))));
			}
			return new PeerInfo(p.publicKey, Instant.ofEpochMilli(p.lastHandshake), p.tx, p.rx, remote, List.of(p.allowedIps));
		}
	}

	/** An adapter of the other side, worked on by its native name. */
	final class RemoteAdapter implements VpnAdapter {
		private final String nativeName;

		private RemoteAdapter(String nativeName) {
			this.nativeName = nativeName;
		}

		@Override
		public RemoteVpnAddress address() {
			return new RemoteVpnAddress(remote.adapterAddress(nativeName));
		}

		@Override
		public VpnAdapterConfiguration configuration() {
			return VpnConfiguration.parse(remote.adapterConfiguration(nativeName));
		}

		@Override
		public VpnInterfaceInformation information() {
			var i = remote.adapterInformation(nativeName);
			return new Info(i.interfaceName, i.publicKey, i.privateKey.isEmpty() ? null : i.privateKey,
					i.listenPort == 0 ? Optional.empty() : Optional.of(i.listenPort),
					i.fwmark == 0 ? Optional.empty() : Optional.of(i.fwmark), i.tx, i.rx,
					Instant.ofEpochMilli(i.lastHandshake), i.error.isEmpty() ? Optional.empty() : Optional.of(i.error),
					Stream.of(i.peers).<VpnPeerInformation>map(PeerInfo::of).toList());
		}

		@Override
		public VpnPeerInformation information(String publicKey) throws IOException {
			return PeerInfo.of(io(() -> remote.peerInformation(nativeName, publicKey)));
		}

		@Override
		public void append(VpnAdapterConfiguration configuration) throws IOException {
			io(() -> {
				remote.append(nativeName, configuration.write());
				return null;
			});
		}

		@Override
		public void sync(VpnAdapterConfiguration configuration) throws IOException {
			io(() -> {
				remote.sync(nativeName, configuration.write());
				return null;
			});
		}

		@Override
		public void remove(String publicKey) throws IOException {
			io(() -> {
				remote.removePeer(nativeName, publicKey);
				return null;
			});
		}

		@Override
		public Optional<NATMode> nat() throws IOException {
			var nat = io(() -> remote.nat(nativeName));
			if (nat.length == 0)
				return Optional.empty();
			var names = Set.copyOf(Arrays.asList(nat).subList(1, nat.length));
			return Optional.of("SNAT".equals(nat[0]) ? NATMode.SNAT.forNames(names) : NATMode.MASQUERADE.forNames(names));
		}

		@Override
		public void nat(Optional<NATMode> nat) throws IOException {
			io(() -> {
				remote.setNat(nativeName, nat.map(n -> Stream.concat(
						Stream.of(n instanceof NATMode.SNAT ? "SNAT" : "MASQUERADE"), n.names().stream())
						.toArray(String[]::new)).orElse(new String[0]));
				return null;
			});
		}
	}

	private final RemotePlatformService remote;

	public BusRemotePlatformService(String busName, SystemContext context, DBusConnection connection)
			throws DBusException {
		remote = connection.getRemoteObject(busName, RemotePlatformService.OBJECT_PATH, RemotePlatformService.class);
	}

	@Override
	public boolean adapterExists(String nativeName) {
		return remote.adapterExists(nativeName);
	}

	@Override
	public boolean addressExists(String nativeName) {
		return remote.addressExists(nativeName);
	}

	@Override
	public List<VpnAdapter> adapters() {
		return Stream.of(remote.adapters()).<VpnAdapter>map(RemoteAdapter::new).toList();
	}

	@Override
	public List<RemoteVpnAddress> addresses() {
		return Stream.of(remote.addresses()).map(RemoteVpnAddress::new).toList();
	}

	@Override
	public Optional<NetworkInterfaceInfo<?>> getBestLocalNic() {
		return getBestLocalNics().stream().findFirst();
	}

	@Override
	public List<NetworkInterfaceInfo<?>> getBestLocalNics() {
		return Stream.of(remote.bestLocalNics()).map(RemoteNic::of).flatMap(Optional::stream)
				.<NetworkInterfaceInfo<?>>map(n -> n).toList();
	}

	@Override
	public Optional<Gateway> defaultGateway() {
		var gw = remote.defaultGateway();
		return gw.length == 0 ? Optional.empty() : Optional.of(new Gateway(gw[0], gw[1]));
	}

	@Override
	public void defaultGateway(Optional<Gateway> gateway) {
		remote.setDefaultGateway(gateway.map(g -> new String[] { g.nativeIface(), g.address() }).orElse(new String[0]));
	}

	@Override
	public boolean isIpForwardingEnabledOnSystem() {
		return remote.isIpForwardingEnabledOnSystem();
	}

	@Override
	public void setIpForwardingEnabledOnSystem(boolean enabled) {
		remote.setIpForwardingEnabledOnSystem(enabled);
	}

	@Override
	public Optional<DNSProvider> dns() {
		if (!remote.hasDns())
			return Optional.empty();
		return Optional.of(() -> io(() -> Stream.of(remote.dnsEntries())
				.map(e -> new DNSProvider.DNSEntry(e.iface, e.ipv4Servers, e.ipv6Servers, e.domains))
				.toList()));
	}

	@Override
	public VpnAdapter start(String interfaceName, VpnConfiguration configuration) throws IOException {
		return new RemoteAdapter(io(() -> remote.start(interfaceName, configuration.write())));
	}

	@Override
	public void stop(String nativeName) throws IOException {
		io(() -> {
			remote.stop(nativeName);
			return null;
		});
	}

	private interface RemoteCall<T> {
		T call();
	}

	private static <T> T io(RemoteCall<T> call) throws IOException {
		try {
			return call.call();
		} catch (NotConnected e) {
			throw e;
		} catch (DBusExecutionException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
