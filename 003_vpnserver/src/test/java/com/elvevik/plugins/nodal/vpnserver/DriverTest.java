/*
 * Checks how Driver derives WireGuard settings from a network, its clients and a device, with the
 * services Driver needs replaced by proxies that answer only the named methods. setUp builds one
 * network, a default client and a site client sharing routes, then puts the stubs into Driver's
 * private fields by name. The tests cover interface names, the allowed IPs a remote device is
 * given, and the peer entries built on each side.
 */
package com.elvevik.plugins.nodal.vpnserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DriverTest {

	private Driver driver;
	private Network network;
	private LogonBoxNetworkClient client;
	private Site2SiteNetworkClient site;

	@BeforeEach
	void setUp() throws Exception {
		network = new Network();
		network.setUuid("net1");
		network.setCidr("10.8.0.0/24");
		network.setBindPort(51820);
		network.setPublicKey("serverKey");
		network.setPresharedKey("psk");
		network.setExternalAddress("203.0.113.10");
		network.setDnsAddresses(List.of("10.8.0.1", "dns.example"));
		// The network's external address, DNS list (one IP and one name) and extra route feed the
		// endpoint and the allowed-IP tests.
		network.setAdditionalRoutes(List.of("192.168.50.0/24"));

		// The client every network gets on creation (NetworkServiceImpl.networkCreated).
		client = new LogonBoxNetworkClient();
		client.setUuid("client1");
		client.setName("default-office");
		client.setNetwork(network);

		site = new Site2SiteNetworkClient();
		site.setUuid("site1");
		site.setNetwork(network);
		site.setSharedRoutes(List.of("192.168.10.0/24"));

		driver = new Driver();
		inject("nodeAgentService", stub(VPNNodeAgentService.class, Map.of("forDevice", args -> null)));
		inject("networkInterfaceService", stub(NetworkInterfaceService.class,
				Map.of("getBestLocalAddresses", args -> List.of("192.168.1.0/24"))));
		inject("networkClientService", stub(NetworkClientService.class,
				Map.of("listClientsForNetwork", args -> List.of(client, site))));
	}

	@Test
	void interfaceNamesFromNetworkNames() {
		// Runs of whitespace become a single '-', '/' also becomes '-', and the result is cut to
		// 15 characters: "Head-Office---Remote-Access" gives "Head-Office---R".
		assertEquals("My-Office-VPN", Driver.networkNameToIface("My Office VPN"));
		assertEquals("a-b", Driver.networkNameToIface("a \t  b"));
		assertEquals("Head-Office---R", Driver.networkNameToIface("Head Office / Remote Access"));
	}

	@Test
	void remoteAllowedIpsCollectTheRoutesAClientIsGiven() {
		var device = device(client, "10.8.0.5");
		client.setAdditionalRoutes(List.of("172.20.0.0/16", "172.20.1.0/24"));

		// DNS addresses (names skipped), the VPN subnet, other clients' shared routes, the server's
		// LAN, the network's and the client's routes; the DNS address and 172.20.1.0/24 are covered.
		assertEquals(List.of("10.8.0.0/24", "192.168.10.0/24", "192.168.1.0/24", "192.168.50.0/24", "172.20.0.0/16"),
				List.copyOf(driver.calculateRemoteAllowedIps(device)));

		client.setVpnSubnet(false);
		client.setServerSubnet(false);
		// With the VPN subnet and the server LAN turned off, the DNS address is no longer covered
		// and shows up on its own.
		assertEquals(List.of("10.8.0.1", "192.168.50.0/24", "172.20.0.0/16"), List.copyOf(driver.calculateRemoteAllowedIps(device)));

		client.setRouteAll(true);
		assertEquals(List.of("0.0.0.0/0"), driver.calculateRemoteAllowedIps(device));
		// Routing everything gives the catch-all route in the device address's own family, and the
		// IPv6 form is written out in full.
		assertEquals(List.of("0:0:0:0:0:0:0:0/0"), driver.calculateRemoteAllowedIps(device(client, "fd00::5")));
	}

	@Test
	void peersOnEachSide() {
		var device = device(site, "10.8.0.9");

		var local = driver.deviceToLocalPeer(device);
		assertEquals("devKey", local.publicKey());
		// On the server side a site device is allowed its own address plus the site's shared
		// routes, and gets the network's preshared key.
		assertEquals(List.of("10.8.0.9", "192.168.10.0/24"), local.allowedIps());
		assertEquals(Optional.of("psk"), local.presharedKey());
		assertEquals(Optional.empty(), local.persistentKeepalive());

		var remote = driver.deviceToRemotePeerBuilder(device, null).build();
		assertEquals("serverKey", remote.publicKey());
		assertEquals(Optional.of("203.0.113.10:51820"), remote.endpoint());
		network.setExternalAddress("2001:db8::10");
		// An IPv6 external address is written out in full and put in brackets before the port.
		assertEquals(Optional.of("[2001:db8:0:0:0:0:0:10]:51820"), driver.deviceToRemotePeerBuilder(device, null).build().endpoint());
		// By default the remote side keeps the tunnel alive every 35 seconds; SERVER moves the
		// keepalive to the local peer.
		assertEquals(Optional.of(35), remote.persistentKeepalive());

		site.setKeepAliveWhere(Originator.SERVER);
		assertEquals(Optional.of(35), driver.deviceToLocalPeer(device).persistentKeepalive());
		assertEquals(Optional.empty(), driver.deviceToRemotePeerBuilder(device, null).build().persistentKeepalive());

		// A device with an empty address cannot become a peer.
		assertThrows(IllegalArgumentException.class, () -> driver.deviceToLocalPeer(device(site, "")));
	}

	private NetworkDevice device(NetworkClient client, String ip) {
		var device = new NetworkDevice();
		device.setClient(client);
		device.setIpAddress(ip);
		device.setPublicKey("devKey");
		return device;
	}

	private void inject(String field, Object value) throws Exception {
		// Fields are found by name, so renaming them in Driver breaks setUp.
		var f = Driver.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(driver, value);
	}

	/** A test double answering the named methods; any other call fails the test. */
	private static <T> T stub(Class<T> type, Map<String, Function<Object[], Object>> answers) {
		// Every call goes through the handler, toString and equals included, so any unlisted
		// method fails with the name of the method.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			var answer = answers.get(method.getName());
			if (answer == null)
				throw new AssertionError("Unexpected call " + method);
			return answer.apply(args);
		}));
	}
}
