/*
 * Stand-in for the maker's remote VPN platform library: the D-Bus interface through which a
 * platform service is used from another process. Adapters and addresses are named by their native
 * names, configurations travel as WireGuard INI text, and a missing value is an empty string, 0 or
 * an empty array. Written from the PlatformService calls made over it in this repository.
 */
package com.elvevik.nodal.core.remote.node;

import org.freedesktop.dbus.Struct;
import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.annotations.Position;
import org.freedesktop.dbus.interfaces.DBusInterface;

@DBusInterfaceName("com.elvevik.nodal.core.remote.RemotePlatformService")
public interface RemotePlatformService extends DBusInterface {

	String OBJECT_PATH = "/com/elvevik/nodal/core/PlatformService";

	class RemoteInterfaceAddress extends Struct {
		@Position(0)
		public final String address;
		@Position(1)
		public final String broadcast;
		@Position(2)
		public final int prefix;

		public RemoteInterfaceAddress(String address, String broadcast, int prefix) {
			this.address = address;
			this.broadcast = broadcast;
			this.prefix = prefix;
		}
	}

	class RemoteNic extends Struct {
		@Position(0)
		public final String name;
		@Position(1)
		public final String displayName;
		@Position(2)
		public final RemoteInterfaceAddress[] addresses;

		public RemoteNic(String name, String displayName, RemoteInterfaceAddress[] addresses) {
			this.name = name;
			this.displayName = displayName;
			this.addresses = addresses;
		}
	}

	class RemoteAddress extends Struct {
		@Position(0)
		public final String name;
		@Position(1)
		public final String nativeName;
		@Position(2)
		public final String displayName;
		@Position(3)
		public final boolean loopback;
		@Position(4)
		public final boolean up;
		@Position(5)
		public final String mac;
		/** Without a network interface, the name of the NIC is empty. */
		@Position(6)
		public final RemoteNic nic;

		public RemoteAddress(String name, String nativeName, String displayName, boolean loopback, boolean up,
				String mac, RemoteNic nic) {
			this.name = name;
			this.nativeName = nativeName;
			this.displayName = displayName;
			this.loopback = loopback;
			this.up = up;
			this.mac = mac;
			this.nic = nic;
		}
	}

	class RemotePeerInformation extends Struct {
		@Position(0)
		public final String publicKey;
		/** Milliseconds since the epoch. */
		@Position(1)
		public final long lastHandshake;
		@Position(2)
		public final long tx;
		@Position(3)
		public final long rx;
		/** host:port */
		@Position(4)
		public final String remoteAddress;
		@Position(5)
		public final String[] allowedIps;

		public RemotePeerInformation(String publicKey, long lastHandshake, long tx, long rx, String remoteAddress,
				String[] allowedIps) {
			this.publicKey = publicKey;
			this.lastHandshake = lastHandshake;
			this.tx = tx;
			this.rx = rx;
			this.remoteAddress = remoteAddress;
			this.allowedIps = allowedIps;
		}
	}

	class RemoteInterfaceInformation extends Struct {
		@Position(0)
		public final String interfaceName;
		@Position(1)
		public final String publicKey;
		@Position(2)
		public final String privateKey;
		@Position(3)
		public final int listenPort;
		@Position(4)
		public final int fwmark;
		@Position(5)
		public final long tx;
		@Position(6)
		public final long rx;
		@Position(7)
		public final long lastHandshake;
		@Position(8)
		public final String error;
		@Position(9)
		public final RemotePeerInformation[] peers;

		public RemoteInterfaceInformation(String interfaceName, String publicKey, String privateKey, int listenPort,
				int fwmark, long tx, long rx, long lastHandshake, String error, RemotePeerInformation[] peers) {
			this.interfaceName = interfaceName;
			this.publicKey = publicKey;
			this.privateKey = privateKey;
			this.listenPort = listenPort;
			this.fwmark = fwmark;
			this.tx = tx;
			this.rx = rx;
			this.lastHandshake = lastHandshake;
			this.error = error;
			this.peers = peers;
		}
	}

	class RemoteDNSEntry extends Struct {
		@Position(0)
		public final String iface;
		@Position(1)
		public final String[] ipv4Servers;
		@Position(2)
		public final String[] ipv6Servers;
		@Position(3)
		public final String[] domains;

		public RemoteDNSEntry(String iface, String[] ipv4Servers, String[] ipv6Servers, String[] domains) {
			this.iface = iface;
			this.ipv4Servers = ipv4Servers;
			this.ipv6Servers = ipv6Servers;
			this.domains = domains;
		}
	}

	boolean adapterExists(String nativeName);

	boolean addressExists(String nativeName);

	/** Native names of the adapters. */
	String[] adapters();

	RemoteAddress[] addresses();

	RemoteNic[] bestLocalNics();

	/** Empty, or the interface and the address. */
	String[] defaultGateway();

	void setDefaultGateway(String[] gateway);

	boolean isIpForwardingEnabledOnSystem();

	void setIpForwardingEnabledOnSystem(boolean enabled);

	boolean hasDns();

	RemoteDNSEntry[] dnsEntries();

	/** Returns the native name of the started adapter. */
	String start(String interfaceName, String configuration);

	void stop(String nativeName);

	void up(String nativeName);

	RemoteAddress adapterAddress(String nativeName);

	String adapterConfiguration(String nativeName);

	RemoteInterfaceInformation adapterInformation(String nativeName);

	RemotePeerInformation peerInformation(String nativeName, String publicKey);

	void append(String nativeName, String configuration);

	void sync(String nativeName, String configuration);

	void removePeer(String nativeName, String publicKey);

	/** Empty, or the mode (MASQUERADE or SNAT) followed by the interface names. */
	String[] nat(String nativeName);

	void setNat(String nativeName, String[] nat);
}
