/*
 * Drives the VPN server plug-in over HTTP on a running TestServer. Each test makes its own
 * network, with its own name and subnet (c1 to c7, 10.50 to 10.56), and saves client
 * configurations of one type through the objects API. It then checks downloads, signed calls, the
 * embedded-browser login flow and the pages against the WireGuard adapter, the device table and
 * the log. Shared helpers build the JSON bodies, find a device by its public key, read values out
 * of a returned config text and sign data with a device key. The last three tests call the model
 * classes directly, with no server.
 */
package com.elvevik.plugins.nodal.vpnserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.tenant.FeatureEnablementService.Edition;
import com.elvevik.nodal.core.lib.util.Keys;
import com.elvevik.platform.Directory;
import com.elvevik.platform.Platform;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ReflectionUtils;

/** Clients and devices (ON_PREM): client rules and tables, downloads, signed calls, the embedded-browser flow, pages, expiry. */
class ClientsTest extends TestServer {

	@Test
	void clientsAreSavedWithTheirRulesAndListed() throws Exception {
		var net = network("c1", "10.50.0.0/24");
		// A WireGuard client saved without users has the role "everyone" first, while a timed
		// client given a user has no roles at all.
		assertEquals("everyone", client("wireguardClient", "c1-wg", net, "\"allowHTTPBasicAuthentication\":true").path("roles").path(0).path("uuid").asText());
		var timed = client("timedClient", "c1-timed", net, "\"users\":[\"user\"]");
		assertEquals(0, timed.path("roles").size());
		assertEquals("user", timed.path("users").path(0).path("username").asText());
		assertContains(save("siteClient", "c1-site", net, "\"reserveAddress\":\"10.99.0.5\"").body(), "The reserved address 10.99.0.5 is outside the pool 10.50.0.0");
		assertEquals(200, save("siteClient", "c1-site", net, "\"reserveAddress\":\"10.50.0.5\"").statusCode());
		// A user's first download leases an address, so reserving that same address for another
		// site client must fail.
		var leased = address(get("/get-vpn/c1-wg/user.wg.conf", USER).body());
		assertContains(save("siteClient", "c1-site2", net, "\"reserveAddress\":\"" + leased + "\"").body(), "The address " + leased + " is already reserved or leased.");

		// The clients table gives the WireGuard client a copyable download URL and each client
		// type its own icon, and a timed client links to its launch page.
		assertContains(get("/app/ui/search/networkClients", ADMIN).body(), "href=\"http://localhost:" + platform.port() + "/get-vpn/c1-wg/admin.wg.conf\" class=\"copyURL\"",
				"<i class=\"fa-solid fa-seal\"></i><span jad:bundle=\"networkClients\" jad:i18n=\"wireguardClient.name\" class=\"ms-2\">WireGuard</span>",
				"fa-clock", "Timed VPN client", "fa-buildings", "/vpn/c1-site\"", "href=\"/app/ui/launch-vpn/" + timed.path("uuid").asText() + "\"");
		// The list is fetched without logging in and includes "default-c1", a client the network
		// has even though the test never saved one.
		assertContains(get("/vpn-configs", null).body(), "\"default-c1\"", "\"c1-wg\"", "\"c1-timed\"", "\"c1-site\"");
		// An empty POST to a client's path answers with the ways a device may authenticate to it:
		// basic auth for a client that allows it, and browser or device token for a timed one.
		assertEquals("[\"HTTP_BASIC\"]", send(HttpClient.newHttpClient(), request("/vpn/c1-wg").POST(noBody())).body());
		assertEquals("[\"EMBEDDED_BROWSER\",\"DEVICE_TOKEN\"]", send(HttpClient.newHttpClient(), request("/vpn/c1-timed").POST(noBody())).body());
		/* A new client without a network is on the first one. */
		assertEquals(objects("networks").get(0).path("uuid"), JSON.readTree(post("/app/api/objects/wireguardClient", "{\"name\":\"c1-first\"}").body()).path("resource").path("network").path("uuid"));
	}

	@Test
	void aWireGuardDownloadLeasesAnAddressAndAddsThePeer() throws Exception {
		var net = network("c2", "10.51.0.0/24");
		client("wireguardClient", "c2-wg", net, "\"allowHTTPBasicAuthentication\":true");
		var anonymous = get("/get-vpn/c2-wg/user.wg.conf", null);
		// The 401 carries a Basic challenge, so a plain HTTP client can retry with the user's
		// credentials.
		assertEquals(401, anonymous.statusCode());
		assertEquals("Basic realm=\"LBVPN\"", anonymous.headers().firstValue("WWW-Authenticate").orElseThrow());
		assertContains(get("/get-vpn/c2-wg/admin.wg.conf", ADMIN).body(), "Administrators may not create VPN connections.");

		var download = get("/get-vpn/c2-wg/user.wg.conf", USER);
		assertEquals("attachment; filename=user.wg.conf", download.headers().firstValue("Content-Disposition").orElseThrow());
		var conf = download.body();
		// With no pubkey parameter the server makes the key pair itself and returns the private
		// key, so the public key is derived from it to find the peer on the adapter.
		var pub = Keys.pubkey(Base64.getDecoder().decode(value(conf, "PrivateKey"))).getBase64PublicKey();
		assertTrue(address(conf).startsWith("10.51.0."), conf);
		assertContains(conf, "DNS = 10.51.0.1", "[Peer]\nPublicKey = " + net.path("publicKey").asText(), "Endpoint = ", "AllowedIPs = 10.51.0.0/24");
		// The adapter's peer for this device is allowed exactly the leased address and nothing
		// more.
		assertEquals(List.of(address(conf)), adapter("c2").information(pub).allowedIps());
		var serverKey = adapter("c2").configuration().privateKey();
		assertTrue(LOG.stream().noneMatch(line -> line.contains(serverKey)), "the server's private key is logged");
		// A repeated download gives back the identical config, so the same device and lease are
		// reused rather than new ones made.
		assertEquals(conf, get("/get-vpn/c2-wg/user.wg.conf", USER).body());

		var other = Keys.genkey().getBase64PublicKey();
		// A second device with a key of its own breaks the limit of one device per client under
		// the platform's default edition.
		assertContains(get("/get-vpn/c2-wg/user.wg.conf?pubkey=" + q(other), USER).body(), "You may have at most 1 device(s) of this client configuration.");
		// The finally block puts back the platform's own edition so later tests see the default
		// limits.
		try {
			edition(Edition.PROFESSIONAL);
			assertContains(get("/get-vpn/c2-wg/user.wg.conf?pubkey=" + q(other), USER).body(), "Only one WireGuard device is allowed.");
			edition(Edition.ENTERPRISE);
			// With a key the client supplies, the config names that key in its interface section
			// and has no private key, because the server never held one.
			var own = get("/get-vpn/c2-wg/user.wg.conf?pubkey=" + q(other) + "&name=laptop&os=LINUX", USER).body();
			assertContains(own, "[Interface]\nPublicKey = " + other + "\n");
			assertFalse(own.contains("PrivateKey"), own);
			assertTrue(adapter("c2").information().peer(other).isPresent());
		} finally {
			edition(null);
		}
	}

	@Test
	void signedCallsNeedTheDevicesKey() throws Exception {
		client("wireguardClient", "c3-wg", network("c3", "10.52.0.0/24"), "\"allowHTTPBasicAuthentication\":true");
		var keys = Keys.genkey();
		// The key is used as a path segment at the check call below, where "//" would not survive,
		// so a new key is drawn until none appears.
		while (keys.getBase64PublicKey().contains("//")) /* a path does not keep "//" */
			keys = Keys.genkey();
		var pub = keys.getBase64PublicKey();
		get("/get-vpn/c3-wg/user.wg.conf?pubkey=" + q(pub), USER);
		// The signature covers the data value with the device key; with it, the calls below need
		// no login.
		var signed = "pubkey=" + q(pub) + "&data=hello&sig=" + q(sign(keys, "hello"));

		var conf = get("/vpn-config?" + signed, null);
		assertEquals(200, conf.statusCode());
		assertContains(conf.body(), "PublicKey = " + pub, "[LogonBox]\nSerial=", "RouteAll=false");
		// Passing back the serial from the last config gives 304, while any other serial gives a
		// fresh 200.
		assertEquals(304, get("/vpn-config?" + signed + "&serial=" + value(conf.body(), "Serial"), null).statusCode());
		assertEquals(200, get("/vpn-config?" + signed + "&serial=old", null).statusCode());
		// A signature over other data is refused with 401, and an unknown key gets 410.
		assertEquals(401, get("/vpn-config?" + signed.replace("data=hello", "data=other"), null).statusCode());
		assertEquals(410, get("/vpn-config?" + signed.replace(q(pub), q(Keys.genkey().getBase64PublicKey())), null).statusCode());

		assertEquals(401, get("/vpn-agent?port=40000&" + signed.replace("data=hello", "data=other"), null).statusCode());
		// A signed agent call stores the given port on the device record.
		assertEquals(200, get("/vpn-agent?port=40123&" + signed, null).statusCode());
		assertEquals(40123, device(pub).path("agentPort").asInt());
		assertEquals(200, get("/app/api/peers/check/" + pub, null).statusCode());
		assertEquals(410, get("/app/api/peers/check/" + Keys.genkey().getBase64PublicKey(), null).statusCode());
	}

	@Test
	void deauthorizingByTheOwnerOrBySignatureRemovesThePeerAndReleasesTheLease() throws Exception {
		client("wireguardClient", "c4-wg", network("c4", "10.53.0.0/24"), "\"allowHTTPBasicAuthentication\":true");

		var conf = get("/get-vpn/c4-wg/user.wg.conf", USER).body();
		var pub = Keys.pubkey(Base64.getDecoder().decode(value(conf, "PrivateKey"))).getBase64PublicKey();
		var uuid = device(pub).path("uuid").asText();
		// Only the device's owner may deauthorize it by uuid; the admin session gets 401.
		assertEquals(401, send(admin, request("/vpn-deauthorize?uuid=" + uuid)).statusCode());
		assertEquals(200, send(user, request("/vpn-deauthorize?uuid=" + uuid)).statusCode());
		// The release is checked in the log by the device uuid and the address it had leased.
		awaitLog("Release deleted device " + uuid + " address of " + address(conf) + " back to pool", 1);
		assertFalse(adapter("c4").information().peer(pub).isPresent());

		var keys = Keys.genkey();
		pub = keys.getBase64PublicKey();
		conf = get("/get-vpn/c4-wg/user.wg.conf?pubkey=" + q(pub), USER).body();
		uuid = device(pub).path("uuid").asText();
		var signed = "/vpn-deauthorize?pubkey=" + q(pub) + "&data=bye&sig=" + q(sign(keys, "bye"));
		assertEquals(401, get(signed.replace("data=bye", "data=hi"), null).statusCode());
		assertEquals(200, get(signed, null).statusCode());
		awaitLog("Release deleted device " + uuid + " address of " + address(conf) + " back to pool", 1);
		assertFalse(adapter("c4").information().peer(pub).isPresent());
		// Once the device is gone its key is unknown, so the same signed call now gets 410.
		assertEquals(410, get(signed, null).statusCode());
	}

	@Test
	void theEmbeddedBrowserFlowEndsOnThePayloadOrTheError() throws Exception {
		var net = network("c5", "10.54.0.0/24");
		// A 24-hour duration keeps the device from expiring while the test runs.
		client("timedClient", "c5-timed", net, "\"expire\":\"DURATION\",\"duration\":24,\"unit\":\"HOURS\"");
		var instance = UUID.randomUUID().toString();
		var first = Keys.genkey().getBase64PublicKey();
		var payload = embedded("c5-timed", first, instance, "user", "pass");
		// The payload path ends in the config text, Base64 encoded, so everything after the last
		// '/' is decoded.
		var conf = new String(Base64.getDecoder().decode(payload.substring(payload.lastIndexOf('/') + 1)), StandardCharsets.UTF_8);
		assertTrue(payload.startsWith("/vpn-payload/user/"), payload);
		assertContains(conf, "PublicKey = " + first, "Address = 10.54.0.", "[LogonBox]");
		assertEquals(200, get(payload, null).statusCode());

		client("siteClient", "c5-site", net, "\"users\":[\"user\"]");
		// Before the second run the same user is also given a de-authorized device on another
		// client of this network, with a fixed address.
		inPlugin(DeauthorizedSiteDevice.class, first);

		var second = Keys.genkey().getBase64PublicKey();
		var again = embedded("c5-timed", second, instance, "user", "pass");
		// Rerunning with the same instance but a new key re-keys the device: the config carries
		// the new key and still the first address.
		assertContains(new String(Base64.getDecoder().decode(again.substring(again.lastIndexOf('/') + 1)), StandardCharsets.UTF_8), "PublicKey = " + second, address(conf));
		assertFalse(adapter("c5").information().peer(first).isPresent());
		assertEquals(List.of(address(conf)), adapter("c5").information(second).allowedIps());
		// The instance id given in the flow becomes the device's uuid.
		assertEquals(instance, device(second).path("uuid").asText());

		// A new instance with a key already in use breaks the one-device limit, and the error
		// message comes back in the end path.
		assertEquals("You may have at most 1 device(s) of this client configuration.", error(embedded("c5-timed", first, UUID.randomUUID().toString(), "user", "pass")));
		assertContains(error(embedded("c5-timed", first, UUID.randomUUID().toString(), "admin", "secret")), "Administrators may not create VPN connections.");
	}

	@Test
	void theOwnersPagesAndTheDeviceTableShowTheDevice() throws Exception {
		var net = network("c6", "10.55.0.0/24");
		var wg = client("wireguardClient", "c6-wg", net, "\"allowHTTPBasicAuthentication\":true,\"users\":[\"user\"]");
		// Every device left from other tests is deleted so the devices page shows only this one.
		for (var other : objects("networkDevices")) /* the devices page shows five: only this test's */
			send(HttpClient.newHttpClient(), asAdmin(request("/app/api/objects/networkDevices/" + other.path("uuid").asText()).DELETE()));
		var keys = Keys.genkey();
		var pub = keys.getBase64PublicKey();
		var address = address(get("/get-vpn/c6-wg/user.wg.conf?pubkey=" + q(pub) + "&name=laptop", USER).body());
		var uuid = device(pub).path("uuid").asText();
		os().record("c6", pub, Instant.now(), new InetSocketAddress("192.0.2.7", 50000), 10, 20);

		assertContains(get("/app/ui/search/networkDevices", ADMIN).body(), "<tr data-uuid=\"" + uuid + "\">", "fa-network-wired text-success", "<span>laptop</span>",
				"<span>" + address + "</span>", "<span>192.0.2.7</span>", "<span>user</span>", "/app/ui/view/wireguardClient/" + wg.path("uuid").asText() + "\">c6-wg</a>", ">c6</a>", "href=\"/app/ui/vpn-status/" + uuid + "\"");
		assertContains(send(user, request("/app/ui/vpn-devices")).body(), "text-success", "<a id=\"deviceName\" href=\"/app/ui/vpn-status/" + uuid + "\">laptop</a>",
				"<span id=\"ipAddress\">" + address + "</span>", "Last seen", "<span id=\"configurationName\">c6-wg</span>", "/get-vpn/c6-wg/user.wg.conf");
		assertContains(send(user, request("/app/ui/launch-vpn/" + wg.path("uuid").asText())).body(),
				"href=\"lbvpn://user@localhost:" + platform.port() + "/vpn/c6-wg\"");
		var status = send(user, request("/app/ui/vpn-status/" + uuid)).body();
		assertContains(status, "jad:i18n=\"status.active\">Active</span>", "<span id=\"deviceName\">laptop</span>", "<dd id=\"address\">" + address + "</dd>",
				"<dd id=\"remoteAddress\">192.0.2.7:50000</dd>", "id=\"lastHandshake\"", "value=\"" + pub + "\"", "<script src=\"/app/content/js/vpn.js\"></script>");
		// A WireGuard client sets no expiry, so the status page leaves that part out.
		assertFalse(status.contains("expiryContainer"), status);

		// The CSRF token is copied out of the status page, as the page's script does, and sent as
		// a header with the delete call.
		var token = status.replaceAll("(?s).*data-csrftoken=\"([^\"]*)\".*", "$1");
		assertContains(send(user, request("/app/content/js/vpn.js")).body(), "'/vpn-deauthorize?delete=true&uuid='", "'X-CSRF-Token': button.dataset.csrftoken");
		assertEquals(200, send(user, request("/vpn-deauthorize?delete=true&uuid=" + uuid).header("X-CSRF-Token", token)).statusCode());
		assertContains(send(user, request("/app/ui/vpn-devices")).body(), "You have no devices yet.");
	}

	@Test
	void timedDevicesExpireAndInactiveOnesAreDeauthorized() throws Exception {
		var net = network("c7", "10.56.0.0/24");
		// A duration of zero minutes makes the timed device due for removal at once.
		client("timedClient", "c7-timed", net, "\"expire\":\"DURATION\",\"duration\":0,\"unit\":\"MINUTES\"");
		client("wireguardClient", "c7-wg", net, "\"allowHTTPBasicAuthentication\":true");
		client("wireguardClient", "c7-wg2", net, "\"allowHTTPBasicAuthentication\":true");
		var timed = Keys.genkey().getBase64PublicKey();
		embedded("c7-timed", timed, UUID.randomUUID().toString(), "user", "pass");
		var idle = Keys.genkey().getBase64PublicKey();
		var active = Keys.genkey().getBase64PublicKey();
		get("/get-vpn/c7-wg/user.wg.conf?pubkey=" + q(idle), USER);
		get("/get-vpn/c7-wg2/user.wg.conf?pubkey=" + q(active), USER);
		// The idle peer was last seen ten minutes ago and the active one just now, so only the
		// idle one and the timed one should go.
		os().record("c7", idle, Instant.now().minusSeconds(600), null, 0, 0);
		os().record("c7", active, Instant.now(), null, 0, 0);
		var timedUuid = device(timed).path("uuid").asText();
		var idleUuid = device(idle).path("uuid").asText();

		// The test polls once a second for up to 40 seconds until both devices have been removed.
		for (var i = 0; i < 40 && (has(timed) || has(idle)); i++)
			TimeUnit.SECONDS.sleep(1);
		assertFalse(has(timed));
		assertFalse(has(idle));
		assertTrue(has(active));
		assertTrue(LOG.contains("Peer " + timed + " [" + timedUuid + "] has exceeded inactivity timeout and will now be de-authorized."));
		assertTrue(LOG.contains("Peer " + idle + " [" + idleUuid + "] has exceeded inactivity timeout and will now be de-authorized."));
		assertFalse(adapter("c7").information().peer(idle).isPresent());
	}

	@Test
	void expiryTimesFollowTheClientsRules() {
		var device = new NetworkDevice();
		var created = at(2030, 5, 6, 8, 0);
		device.setCreated(created);
		var wireguard = new WireGuardNetworkClient();
		// An unused WireGuard device expires 60 seconds after it was created, and a used one 180
		// seconds after its handshake.
		assertEquals(created.toInstant().plusSeconds(60), wireguard.getExpiryTime(device, created.toInstant()));
		device.setUsed(true);
		var handshake = created.toInstant().plusSeconds(1000);
		assertEquals(handshake.plusSeconds(180), wireguard.getExpiryTime(device, handshake));

		var timed = new TimedNetworkClient();
		timed.setExpire(Expire.DURATION);
		timed.setDuration(2);
		timed.setUnit(TimeUnit.HOURS);
		// A DURATION rule counts from creation and ignores the handshake: 08:00 plus 2 hours gives
		// 10:00.
		assertEquals(created.toInstant().plus(Duration.ofHours(2)), timed.getExpiryTime(device, handshake));
		timed.setExpire(Expire.TIME_OF_DAY);
		timed.setTime("17:00");
		// A TIME_OF_DAY rule takes the given time on the day of creation: created at 08:00, it
		// expires at 17:00 that day.
		assertEquals(at(2030, 5, 6, 17, 0).toInstant(), timed.getExpiryTime(device, null));
		device.setCreated(at(2030, 5, 6, 22, 30));
		timed.setTime("00:00");
		// When that time has already passed on the day of creation, the next day's is used: 00:00
		// after 22:30 gives midnight on 7 May.
		assertEquals(at(2030, 5, 7, 0, 0).toInstant(), timed.getExpiryTime(device, null));
	}

	@Test
	void downloadNamesKeepAnAccentedUsername() {
		var wireguard = new WireGuardNetworkClient();
		wireguard.setName("c8-wg");
		// The username is lowercased and its UTF-8 bytes are percent-encoded, so "José" becomes
		// "jos%C3%A9".
		assertEquals("jos%C3%A9.wg.conf", wireguard.calcFilename(new Directory.Account("u1", "José", false), new Directory.PlatformTenant("t1", "default")));
	}

	@Test
	void aClientWithoutScriptsGivesItsDevicesNoHooks() {
		var device = new NetworkDevice();
		device.setClient(new WireGuardNetworkClient());
		device.setOs(OperatingSystem.LINUX);
		// A client with no scripts gives an empty array of pre-up hooks, not null.
		assertEquals(0, device.getPreUp().length);
	}

	/** Inside the plug-in: a de-authorized device of the owner of the given key on client c5-site, kept with its address as a permanent one is. */
	public static class DeauthorizedSiteDevice implements Function<String, Void> {

		@Autowired
		private TenantAwareObjectDatabase<NetworkClient> clients;

		@Autowired
		private TenantAwareObjectDatabase<NetworkDevice> devices;

		@Override
		public Void apply(String pubkey) {
			var device = new NetworkDevice();
			device.setClient(clients.get(NetworkClient.class, SearchField.eq("name", "c5-site")));
			device.setUser(devices.get(NetworkDevice.class, SearchField.eq("publicKey", pubkey)).getUser());
			device.setIpAddress("10.54.0.99");
			device.deauthorize();
			devices.saveOrUpdate(device);
			// The Function type forces a return value, so null is returned.
			return null;
		}
	}

	/** The embedded-browser flow of a fresh browser that logs in when asked: where it ends. */
	private static String embedded(String client, String pubkey, String instance, String username, String password) throws Exception {
		var browser = browser();
		var path = "/vpn/" + client + "?os=LINUX&name=phone&pubkey=" + q(pubkey) + "&instance=" + instance;
		// The first request sends the fresh browser to the login page, and logging in sends it
		// back to the same path.
		assertEquals("/app/ui/login", location(send(browser, request(path))));
		assertEquals(path, location(logIn(browser, username, password)).replaceFirst("^http://[^/]*", ""));
		// The redirect after login is where the flow ends; the host is removed so callers compare
		// paths only.
		var end = location(send(browser, request(path))).replaceFirst("^http://[^/]*", "");
		// A fourth request is sent to login again, so the flow does not leave the browser logged
		// in.
		assertEquals("/app/ui/login", location(send(browser, request(path))));
		return end;
	}

	private static String error(String end) {
		assertTrue(end.startsWith("/vpn-error/"), end);
		// The first 11 characters, "/vpn-error/", are removed and the rest is decoded as Base64
		// UTF-8 text.
		return new String(Base64.getDecoder().decode(end.substring(11)), StandardCharsets.UTF_8);
	}

	/** Sets the edition the device limits read, by test code only; null gives back the platform's own (FREE). */
	private static void edition(Edition edition) throws Exception {
		var context = Platform.context();
		// The service class is loaded by name through the context's class loader, and the bean of
		// that class is fetched.
		var service = context.getBean(context.getClassLoader().loadClass(NetworkDeviceService.class.getName()));
		var field = ReflectionUtils.findField(service.getClass(), "featureService");
		ReflectionUtils.makeAccessible(field);
		// The featureService field is replaced by reflection, so the test breaks if that field is
		// renamed.
		field.set(service, edition == null ? context.getBean(FeatureEnablementService.class) : licence(edition));
	}

	private static JsonNode client(String type, String name, JsonNode network, String fields) throws Exception {
		var saved = save(type, name, network, fields);
		// The response body is the assertion message, so a failed save shows the server's reason.
		assertEquals(200, saved.statusCode(), saved.body());
		return JSON.readTree(saved.body()).path("resource");
	}

	private static java.net.http.HttpResponse<String> save(String type, String name, JsonNode network, String fields) throws Exception {
		// The JSON is built by joining strings, so fields must be a non-empty JSON fragment,
		// because the comma before it is always written.
		return post("/app/api/objects/" + type, "{\"name\":\"" + name + "\",\"network\":{\"uuid\":\"" + network.path("uuid").asText() + "\"}," + fields + "}");
	}

	private static JsonNode device(String pubkey) throws Exception {
		return object("networkDevices", "publicKey", pubkey);
	}

	private static boolean has(String pubkey) throws Exception {
		// This scans every device in the table, not just those of one network.
		return objects("networkDevices").stream().anyMatch(d -> d.path("publicKey").asText().equals(pubkey));
	}

	private static String value(String conf, String key) {
		return conf.replaceAll("(?s).*\n" + key + " ?= ?([^\n]*).*", "$1");
	}

	private static String address(String conf) {
		return value(conf, "Address");
	}

	private static String sign(Keys.KeyPair keys, String data) {
		return Base64.getEncoder().encodeToString(keys.sign(data.getBytes(StandardCharsets.UTF_8)));
	}

	private static String q(String text) {
		// Base64 keys and signatures contain '+', '/' and '=', which must be encoded in a query.
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private static java.net.http.HttpRequest.BodyPublisher noBody() {
		return java.net.http.HttpRequest.BodyPublishers.noBody();
	}

	private static Date at(int year, int month, int day, int hour, int minute) {
		// The time is local to the system's default zone, as the expiry checks above expect.
		return Date.from(LocalDateTime.of(year, month, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant());
	}
}
