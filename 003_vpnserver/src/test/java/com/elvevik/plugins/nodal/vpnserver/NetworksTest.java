/*
 * Builds networks through the new-network wizard or the networks API, then checks the stored
 * objects, the running adapters, the pages and the event log. Each start or stop writes an event
 * line, and awaitLog waits for a given count of such lines, so the expected counts go up as
 * networks restart. The wizard keeps its step state in the admin session. wizard() therefore
 * resets it and posts steps 0 and 1, and step() posts each later step. Reconcile runs inside the
 * plug-in through inPlugin, because it needs the network, state and database services. summary()
 * and row() pull single values out of the page HTML with regular expressions.
 */
package com.elvevik.plugins.nodal.vpnserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.nodal.core.lib.VpnAdapterConfiguration;
import com.elvevik.nodal.core.lib.VpnPeer;
import com.elvevik.nodal.core.lib.VpnPeerInformation;
import com.elvevik.nodal.core.lib.util.Keys;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Networks on this host (ON_PREM): the wizards, the save rules, start and stop, the table, new keys and the alert. */
class NetworksTest extends TestServer {

	private static final String WIZARD = "/app/ui/wizards/networkWizard";

	@Test
	void theWizardMakesNetworksThatStart() throws Exception {
		// A valid main step moves on to the external-access form.
		assertContains(wizard("name=alpha&poolType=CIDR&cidr=10.31.0.0%2F24"), "jad:resourcekey=\"networkExternalAccess\"");
		// With no external address or port, the review shows the bind port that was chosen as the
		// external port too.
		var review = step(2, "externalAddress=&externalPort=");
		var port = summary(review, "port");
		assertEquals(port, summary(review, "externalPort"));
		assertContains(step(3, ""), "<h1>Network created</h1>");
		// Waits for the first start event of alpha; the restart tests below wait for counts of 2
		// and 3.
		awaitLog("Event networkStarted alpha", 1);
		// The wizard also makes a default client named after the network.
		assertContains(get("/app/api/objects/networkClients", ADMIN).body(), "\"name\":\"default-alpha\"");
		// The port shown on the review is the one that gets saved as bindPort.
		assertEquals(port, network("alpha").path("bindPort").asText());

		wizard("name=beta&poolType=RANGE&rangeStart=10.32.0.1&rangeEnd=10.32.0.50");
		// A range pool with an explicit external address; the review shows the range start.
		assertEquals("10.32.0.1", summary(step(2, "externalAddress=127.0.0.2&externalPort=443"), "rangeStart"));
		assertContains(step(3, ""), "<h1>Network created</h1>");
		awaitLog("Event networkStarted beta", 1);
		// A range pool is stored as start-end.
		assertEquals("10.32.0.1-10.32.0.50", network("beta").path("poolRange").asText());
		assertEquals(443, network("beta").path("externalPort").asInt());
	}

	@Test
	void clashingNamesAndPoolsAreRefusedAndNothingIsSaved() throws Exception {
		create("gamma", "\"cidr\":\"10.33.0.0/24\"");
		// The number of networks before the refused attempts; it must be the same at the end.
		var count = objects("networks").size();
		for (var clash : Map.of("name=gamma&poolType=CIDR&cidr=10.40.0.0%2F24", "The name gamma is already used by another network.",
				"name=other&poolType=CIDR&cidr=10.33.0.0%2F16", "The network 10.33.0.0/16 of other overlaps the addresses of another network.",
				"name=other&poolType=RANGE&rangeStart=10.33.0.10&rangeEnd=10.33.0.20",
				"The range 10.33.0.10 - 10.33.0.20 of other overlaps the addresses of another network.",
				"name=other&poolType=CIDR&cidr=10.33.0", "Network (CIDR): '10.33.0' is not valid.").entrySet())
			assertContains(wizard(clash.getKey()), "<div class=\"alert alert-danger\" id=\"wizardError\">" + clash.getValue() + "</div>",
					"name=\"step\" value=\"1\"");
		for (var clash : List.of("\"name\":\"gamma\",\"cidr\":\"10.41.0.0/24\"", "\"name\":\"other\",\"cidr\":\"10.33.0.128/25\"",
				"\"name\":\"other\",\"poolType\":\"RANGE\",\"rangeStart\":\"10.33.0.200\",\"rangeEnd\":\"10.33.1.10\"")) {
			var refused = post("/app/api/objects/networks", "{" + clash + "}");
			assertEquals(400, refused.statusCode());
			// A clash on the name gamma expects the name message; every other clash expects the
			// overlap message.
			assertContains(refused.body(), "gamma".equals(JSON.readTree("{" + clash + "}").path("name").asText()) ? "is already used" : "overlaps");
		}
		assertEquals(count, objects("networks").size());
	}

	@Test
	void savingFillsInPortsInterfaceAndKeepsTheKeys() throws Exception {
		var saved = create("Head Office / Remote Access", "\"cidr\":\"10.35.0.0/24\"");
		// The interface name comes from the network name. "Head Office / Remote Access" turns into
		// "Head-Office---Remote-Access", and its first 15 characters give "Head-Office---R".
		assertEquals("Head-Office---R", saved.path("iface").asText());
		// The bind port is filled in from 51820 upwards, and the external port defaults to it.
		assertTrue(saved.path("bindPort").asInt() >= 51820);
		assertEquals(saved.path("bindPort").asInt(), saved.path("externalPort").asInt());
		// The private key is not returned by the API.
		assertFalse(saved.has("privateKey"));
		// An update that carries only the uuid and the DNS addresses keeps the stored key pair.
		var updated = post("/app/api/objects/networks", "{\"uuid\":\"" + saved.path("uuid").asText() + "\",\"dnsAddresses\":[\"10.35.0.1\"]}");
		assertEquals(saved.path("publicKey"), JSON.readTree(updated.body()).path("resource").path("publicKey"));
	}

	@Test
	void downAndUpStopAndStartAndTheTableShowsIt() throws Exception {
		var port = create("delta", "\"cidr\":\"10.34.0.0/24\",\"externalAddress\":\"127.0.0.3\"").path("bindPort").asInt();
		// Stopping through the API clears enabled, and the table row turns red and unchecked.
		assertEquals(200, post("/app/api/vpn/delta/down", "").statusCode());
		awaitLog("Event networkStopped delta", 1);
		assertFalse(network("delta").path("enabled").asBoolean());
		assertContains(row("delta"), "text-danger");
		assertFalse(row("delta").contains("checked"));

		// Starting again is the second start event.
		assertEquals(200, post("/app/api/vpn/delta/up", "").statusCode());
		awaitLog("Event networkStarted delta", 2);
		assertTrue(network("delta").path("enabled").asBoolean());
		// The row shows externalAddress:bindPort, the pool and the usage element.
		assertContains(row("delta"), "checked", "<span>127.0.0.3:" + port + "</span>", "<span>10.34.0.0/24</span>", "id=\"networksMicroUsageTX-delta\"");
		// The script that the table's toggle uses calls this API.
		assertContains(send(admin, request("/app/content/js/vpn.js")).body(), "enableDisableNet", "/app/api/vpn/");
	}

	@Test
	void newKeysRestartTheNetworkWithThem() throws Exception {
		var before = create("epsilon", "\"cidr\":\"10.37.0.0/24\"");
		// Key regeneration is a GET that redirects to the networks table.
		assertEquals("/app/ui/search/networks", location(send(admin, request("/vpn-key-regen/" + before.path("uuid").asText()))));
		var key = network("epsilon").path("publicKey").asText();
		assertNotEquals(before.path("publicKey").asText(), key);
		awaitLog("Event networkStarted epsilon", 2);
		// After the restart the running adapter uses the new public key.
		assertEquals(key, adapter("epsilon").information().publicKey());
		assertContains(send(admin, request("/app/ui/search/networks")).body(), "Network epsilon has new keys.");
	}

	@Test
	void theInterfacesDownAlertStartsStoppedNetworks() throws Exception {
		create("zeta", "\"cidr\":\"10.38.0.0/24\"");
		// The stop request is posted without checking its reply; the log event confirms the stop.
		post("/app/api/vpn/zeta/down", "");
		awaitLog("Event networkStopped zeta", 1);
		assertContains(send(admin, request("/app/ui/alerts")).body(), "network(s) are not running.",
				"<form method=\"post\" action=\"/app/ui/alerts/networkMonitor/0\">");
		// Action 0 of the network alert starts the stopped network and redirects to the table with
		// a message.
		var action = send(admin, request("/app/ui/alerts/networkMonitor/0").POST(HttpRequest.BodyPublishers.noBody()));
		assertEquals("/app/ui/search/networks", location(action));
		awaitLog("Event networkStarted zeta", 2);
		assertTrue(network("zeta").path("enabled").asBoolean());
		assertContains(send(admin, request("/app/ui/search/networks")).body(), "Network zeta started.");
	}

	@Test
	void portOrPoolChangesRestartOthersDoNotAndDeletingStops() throws Exception {
		var uuid = create("eta", "\"cidr\":\"10.39.0.0/24\"").path("uuid").asText();
		// A bind port change restarts the network (start count 2), and the adapter listens on the
		// new port.
		post("/app/api/objects/networks", "{\"uuid\":\"" + uuid + "\",\"bindPort\":52999}");
		awaitLog("Event networkStarted eta", 2);
		assertEquals(52999, adapter("eta").configuration().listenPort().orElseThrow());
		// A pool change restarts it again (count 3).
		post("/app/api/objects/networks", "{\"uuid\":\"" + uuid + "\",\"cidr\":\"10.42.0.0/24\"}");
		awaitLog("Event networkStarted eta", 3);
		post("/app/api/objects/networks", "{\"uuid\":\"" + uuid + "\",\"externalPort\":4443}");
		// An external port change is expected to leave the start count at 3.
		awaitLog("Event networkStarted eta", 3);
		assertEquals(200, send(HttpClient.newHttpClient(), asAdmin(request("/app/api/objects/networks/" + uuid).DELETE())).statusCode());
		// Each restart logged a stop, so the delete is the third stop; the adapter must be gone
		// afterwards.
		awaitLog("Event networkStopped eta", 3);
		assertFalse(os().adapterExists("eta"));
	}

	@Test
	void aNetworkStartingOnItsRunningInterfaceKeepsKnownPeersAndTheirAddresses() throws Exception {
		create("theta", "\"cidr\":\"10.36.0.0/24\"");
		create("iota", "\"cidr\":\"10.43.0.0/24\"");
		// Only the known device's peer survives the re-initialisation, the unknown peer is
		// dropped, and the device keeps 10.36.0.9.
		assertEquals("[device] 10.36.0.9", inPlugin(Reconcile.class, "theta"));
		awaitLog("Event networkStarted theta", 2);
		// Re-initialising theta does not restart iota.
		assertEquals(1, LOG.stream().filter("Event networkStarted iota"::equals).count());
	}

	@Test
	void theSetupWizardRunsToItsCompletePage() throws Exception {
		// The setup wizard is for administrators only.
		assertEquals(403, get("/app/ui/wizards/networkSetup", USER).statusCode());
		assertContains(send(admin, request("/app/ui/wizards/networkSetup?reset")).body(), "<h1 jad:i18n=\"networkSetup.name\">VPN setup</h1>");
		assertContains(form(admin, "/app/ui/wizards/networkSetup", "step=0").body(), "Networks on this server");
		assertContains(form(admin, "/app/ui/wizards/networkSetup", "step=1").body(), "<h1>Review</h1>");
		assertContains(form(admin, "/app/ui/wizards/networkSetup", "step=2").body(), "<h1>VPN setup complete</h1>");
	}

	/**
	 * Inside the plug-in: a device on record with its peer on the named network's running interface, and a peer nobody
	 * knows; then the server's state of the network is lost (as on a restart) while the interface stays up, and the
	 * network is initialised again. Gives the interface's peers (the device's as "device") and the address the pool
	 * leases to the device.
	 */
	public static class Reconcile implements Function<String, String> {

		/**
		 * These fields are filled by Spring injection when inPlugin creates the function inside
		 * the plug-in.
		 */
		@Autowired
		private NetworkService networks;

		@Autowired
		private NetworkStateService states;

		@Autowired
		private TenantAwareObjectDatabase<NetworkClient> clients;

		@Autowired
		private TenantAwareObjectDatabase<NetworkDevice> devices;

		@Override
		public String apply(String name) {
			try {
				var network = networks.getByName(name);
				var device = new NetworkDevice();
				// The device belongs to the default client of the named network, found by the
				// network's uuid.
				device.setClient(clients.get(NetworkClient.class, SearchField.eq("network.uuid", network.getUuid())));
				device.setPublicKey(Keys.genkey().getBase64PublicKey());
				device.setIpAddress("10.36.0.9");
				devices.saveOrUpdate(device);
				// Reads the device back by its public key, so it has the uuid the pool lease is
				// looked up by.
				device = devices.get(NetworkDevice.class, SearchField.eq("publicKey", device.getPublicKey()));
				// Adds both peers straight to the running adapter, bypassing the server's records;
				// the second peer has a random key that no device holds.
				states.get(network).vpn().adapter().append(new VpnAdapterConfiguration.Builder().addPeers(
						new VpnPeer.Builder().withPublicKey(device.getPublicKey()).withAllowedIps("10.36.0.9/32").build(),
						new VpnPeer.Builder().withPublicKey(Keys.genkey().getBase64PublicKey()).withAllowedIps("10.36.0.10/32").build()).build());
				// Drops the server's state while the adapter stays up, then initialises the
				// network again.
				states.remove(network);
				networks.initNetwork(network);
				var state = states.get(network);
				var key = device.getPublicKey();
				return state.vpn().adapter().information().peers().stream().map(VpnPeerInformation::publicKey)
						.map(k -> k.equals(key) ? "device" : k).toList() + " " + state.pool().get(device.getUuid()).ipAddress();
			} catch (IOException ioe) {
				// Function cannot throw checked exceptions, so the IOException is wrapped.
				throw new UncheckedIOException(ioe);
			}
		}
	}

	/** The new-network wizard from its start to the main step posted with the fields. */
	private static String wizard(String fields) throws Exception {
		// Resetting clears any wizard state left by an earlier network.
		send(admin, request(WIZARD + "?reset"));
		assertContains(step(0, ""), "<form jad:resourcekey=\"networkMain\"");
		return step(1, fields);
	}

	private static String step(int step, String fields) throws Exception {
		// The step number goes first; empty fields leave a trailing & in the body.
		return form(admin, WIZARD, "step=" + step + "&" + fields).body();
	}

	private static String summary(String review, String field) {
		// Captures the text after the hidden summary input of the field; a missing field fails the
		// test with the page printed.
		var matcher = Pattern.compile("id=\"summary-value-" + field + "\" value=\"[^\"]*\">([^<]*)<").matcher(review);
		assertTrue(matcher.find(), field + " in " + review);
		return matcher.group(1);
	}

	private static JsonNode network(String name) throws Exception {
		return object("networks", "name", name);
	}

	/** The networks table's row of the network. */
	private static String row(String name) throws Exception {
		var table = send(admin, request("/app/ui/search/networks")).body();
		// DOTALL lets a row span several lines. The tempered (?!</tr>) parts keep the match inside
		// one row, which is the row with the network's data-net.
		var matcher = Pattern.compile("<tr data-uuid[^>]*>(?:(?!</tr>).)*data-net=\"" + name + "\"(?:(?!</tr>).)*</tr>", Pattern.DOTALL).matcher(table);
		assertTrue(matcher.find(), name + " in " + table);
		return matcher.group();
	}
}
