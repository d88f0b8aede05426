/*
 * Checks the LAN page, the vpnConfiguration API and the alerts page against the interfaces that
 * os() reports for this host, using the admin and user browser sessions. interfaces() reads the
 * listed names back out of the page HTML, so the tests can compare the page with the host. lan()
 * posts the form for the local node unless a node is given. Tests that change sharing end with
 * share() so the next test starts with every interface shared. Tests that switch to HYBRID set
 * nodal.preferredMode back to ON_PREM in a finally block.
 */
package com.elvevik.plugins.nodal.vpnserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.elvevik.nodal.core.lib.PlatformService.Gateway;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The LAN page and the alerts (ON_PREM, HYBRID for a while): this host's interfaces, sharing and the gateway, the node
 * selector, the interface-down alert, the setup tasks and the download prompts. */
class LanTest extends TestServer {

	/**
	 * Alert action prefix for the interface-down alert; the index appended picks the action, and
	 * in these tests 1 starts the interfaces and 0 stops sharing them.
	 */
	private static final String DOWN = "/app/ui/alerts/serverInterfaceMonitor/";

	@Test
	void theLanPageListsThisHostsInterfacesAndSavesSharingAndTheGateway() throws Exception {
		var page = send(admin, request("/app/ui/lan")).body();
		var names = interfaces(page);
		// The page must list each non-loopback address whose native name is not a VPN adapter, in
		// the order os().addresses() gives them.
		assertEquals(os().addresses().stream().filter(a -> !a.isLoopback() && !os().adapterExists(a.nativeName())).map(a -> a.nativeName()).toList(), names);
		var first = os().addresses().stream().filter(a -> a.nativeName().equals(names.get(0))).findFirst().orElseThrow();
		// The MAC cell is only checked when the host reports a MAC for that interface.
		if (first.getMac() != null)
			assertContains(page, "<td id=\"mac\">" + first.getMac() + "</td>");
		for (var address : first.networkInterface().orElseThrow().getInterfaceAddresses()) {
			// Only addresses without a colon, which are IPv4, are expected on the page.
			if (!address.getAddress().contains(":"))
				assertContains(page, "<div>" + address.getAddress() + "</div>");
		}
		// In ON_PREM the local node is selected and the node selector is hidden by d-none.
		assertContains(page, "<option value=\"local\" selected>This Host</option>", "<div id=\"node\" class=\"d-none\">");

		var name = first.nativeName();
		// Shares the first interface, makes it the gateway interface and sets the address; the
		// saved page must echo all three.
		assertContains(lan("iface-" + name + "=on&defaultGateway=" + name + "&gatewayAddress=10.9.8.7"), "The LAN settings are saved.",
				"name=\"gatewayAddress\" value=\"10.9.8.7\"", "<span id=\"gatewayInterface\">@" + name + "</span>");
		var settings = settings();
		// The gateway is applied to the host and also stored in the settings.
		assertEquals(Optional.of(new Gateway(name, "10.9.8.7")), os().defaultGateway());
		assertEquals(name + " 10.9.8.7", settings.path("gatewayInterface").asText() + " " + settings.path("gatewayAddress").asText());
		/* One interface is always shared, so its checkbox is not read. */
		if (names.size() > 1) {
			// With several interfaces only the checked one is stored, and the second one comes
			// back unchecked.
			assertEquals("[\"" + name + "\"]", settings.path("serverLANInterfaces").toString());
			assertContains(send(admin, request("/app/ui/lan")).body(), "<input type=\"checkbox\" id=\"enabled\" name=\"iface-" + names.get(1) + "\">");
		} else
			assertTrue(settings.path("allServerLANInterfaces").asBoolean());

		// 999 is not a valid octet, so the save is refused and neither the settings nor the host's
		// gateway may change.
		assertContains(lan("iface-" + name + "=on&defaultGateway=" + name + "&gatewayAddress=999.1.2.3"), "The LAN settings could not be saved");
		assertEquals("10.9.8.7", settings().path("gatewayAddress").asText());
		assertEquals(Optional.of(new Gateway(name, "10.9.8.7")), os().defaultGateway());
		/* A disabled gateway radio (one adapter, or one that is down) is not posted: the gateway keeps its interface. */
		assertContains(lan("iface-" + name + "=on&gatewayAddress=10.9.8.6"), "The LAN settings are saved.");
		assertEquals(Optional.of(new Gateway(name, "10.9.8.6")), os().defaultGateway());
		assertEquals(name, settings().path("gatewayInterface").asText());
		// Restores sharing of every interface for later tests.
		share();
	}

	@Test
	void aSharedNameNoLongerListedSharesNoInterfaceThatWasNotChosen() throws Exception {
		var names = interfaces(send(admin, request("/app/ui/lan")).body());
		// Needs at least two interfaces; with exactly two, kept is empty.
		assumeTrue(names.size() > 1);
		// Every name but the last two: for names [a, b, c], kept is [a], the stored list becomes
		// ["gone", a], the post checks a and c, and b must come back unchecked.
		var kept = names.subList(0, names.size() - 2);
		assertEquals(200, post("/app/api/objects/vpnConfiguration", "{\"allServerLANInterfaces\":false,\"serverLANInterfaces\":"
				+ JSON.writeValueAsString(Stream.concat(Stream.of("gone"), kept.stream()).toList()) + "}").statusCode());
		// Posts the current gateway again so the save does not change or drop it; with no gateway
		// the address is left empty.
		var gateway = os().defaultGateway().map(g -> "&defaultGateway=" + g.nativeIface() + "&gatewayAddress=" + g.address()).orElse("&gatewayAddress=");
		/* The list then holds as many names as there are interfaces, but the one before the last was not chosen. */
		assertContains(lan(Stream.concat(kept.stream(), Stream.of(names.get(names.size() - 1))).map(n -> "iface-" + n + "=on").collect(Collectors.joining("&")) + gateway),
				"The LAN settings are saved.", "<input type=\"checkbox\" id=\"enabled\" name=\"iface-" + names.get(names.size() - 2) + "\">");
		share();
	}

	@Test
	void inHybridModeTheNodeSelectorSwitchesToAnAgent() throws Exception {
		// The mode is read from this system property; the finally block puts ON_PREM back so the
		// later tests run in that mode.
		System.setProperty("nodal.preferredMode", "HYBRID");
		try {
			// Registers agent edge1 through the API and keeps the resource so its uuid can be
			// deleted at the end.
			var agent = JSON.readTree(post("/app/api/objects/vpnNodeAgents", "{\"name\":\"edge1\",\"user\":\"admin\"}").body()).path("resource");
			// In HYBRID the node div shows without d-none, and the agent is listed after This
			// Host.
			assertContains(send(admin, request("/app/ui/lan")).body(), "<div id=\"node\">",
					"<option value=\"local\" selected>This Host</option><option value=\"edge1\">edge1</option>");
			/* The agent is registered but not attached (no agent connects here), so its interfaces cannot be listed. */
			var remote = lan("node=edge1");
			assertContains(remote, "<option value=\"edge1\" selected>edge1</option>", "<p id=\"nodeInactiveWarning\" class=\"alert alert-warning\"");
			assertEquals(List.of(), interfaces(remote));
			// Choosing the local node again lists this host's interfaces.
			assertFalse(interfaces(lan("node=local")).isEmpty());
			// Removes the agent with a new client authorised by asAdmin, so other tests see no
			// agent.
			assertEquals(200, send(HttpClient.newHttpClient(), asAdmin(request("/app/api/objects/vpnNodeAgents/" + agent.path("uuid").asText()).DELETE())).statusCode());
		} finally {
			System.setProperty("nodal.preferredMode", "ON_PREM");
		}
	}

	@Test
	void aSharedInterfaceThatIsDownRaisesAnAlertThatStartsOrUnsharesIt() throws Exception {
		// Starts from all interfaces shared, so the first listed interface is shared.
		share();
		var names = interfaces(send(admin, request("/app/ui/lan")).body());
		var name = names.get(0);
		os().down(name);
		assertContains(alerts(admin), "A LAN interface that the VPN shares is down.", "action=\"" + DOWN + "1\"");
		// Action 1 redirects to the LAN page, which reports the start; the alert is gone
		// afterwards.
		assertEquals("/app/ui/lan", location(act(admin, DOWN + "1")));
		assertContains(send(admin, request("/app/ui/lan")).body(), "The interfaces are started.");
		assertFalse(alerts(admin).contains(DOWN));

		// Takes the interface down again to test action 0.
		os().down(name);
		assertEquals("/app/ui/lan", location(act(admin, DOWN + "0")));
		assertContains(send(admin, request("/app/ui/lan")).body(), "The VPN no longer shares the interfaces that are down.");
		/* With one LAN interface it stays shared, so the alert stays too. */
		assertEquals(names.size() == 1, alerts(admin).contains(DOWN));
		// With more than one interface the downed name must be missing from the stored list.
		assertEquals(names.size() > 1, !settings().path("serverLANInterfaces").toString().contains("\"" + name + "\""));
		// Brings the interface up again before sharing is restored.
		os().addresses().stream().filter(a -> a.nativeName().equals(name)).findFirst().orElseThrow().up();
		share();
	}

	@Test
	void setupTasksAndDownloadPromptsFollowTheModeAndWhatIsThere() throws Exception {
		var alerts = alerts(admin);
		// A fresh server has no networks, so the admin sees the setup task and the client download
		// prompt, and in ON_PREM no agent download prompt.
		assertContains(alerts, "There are no networks yet.", "Get the VPN client for your devices.");
		assertFalse(alerts.contains("nodalAgentDownload"), alerts);
		// Action 0 of the setup task leads to the network wizard in ON_PREM.
		assertEquals("/app/ui/wizards/networkWizard", location(act(admin, "/app/ui/alerts/setupTasksMonitor/0")));
		assertEquals("/app/ui/download-vpn", location(act(admin, "/app/ui/alerts/VPNClientDownload/0")));
		var own = alerts(user);
		assertContains(own, "/app/ui/alerts/VPNClientDownload/0");
		// The plain user gets the client download prompt but not the setup task.
		assertFalse(own.contains("setupTasksMonitor"), own);

		System.setProperty("nodal.preferredMode", "HYBRID");
		try {
			// In HYBRID the setup task asks for a node agent first and leads to the agent download
			// page.
			assertContains(alerts(admin), "No node agent is registered yet.", "Install the Nodal agent on the nodes that are to run networks.");
			assertEquals("/app/ui/download-nodal-agent", location(act(admin, "/app/ui/alerts/setupTasksMonitor/0")));
			assertEquals("/app/ui/download-nodal-agent", location(act(admin, "/app/ui/alerts/nodalAgentDownload/0")));
		} finally {
			System.setProperty("nodal.preferredMode", "ON_PREM");
		}

		// Creating a network completes the last setup task.
		assertEquals(200, post("/app/api/objects/networks", "{\"name\":\"lan1\",\"cidr\":\"10.71.0.0/24\"}").statusCode());
		/* Two users: nothing left to set up. */
		assertFalse(alerts(admin).contains("setupTasksMonitor"));
	}

	/** The LAN interfaces the page lists. */
	private static List<String> interfaces(String page) {
		// Captures the data-iface attribute of each lanItem row, in page order; a page with no
		// rows gives an empty list.
		return Pattern.compile("<tr id=\"lanItem\" data-iface=\"([^\"]+)\"").matcher(page).results().map(m -> m.group(1)).toList();
	}

	/** The LAN form as posted from this host's page, where the node goes with the form. */
	private static String lan(String fields) throws Exception {
		// Adds node=local at the front unless the caller already chose a node.
		return form(admin, "/app/ui/lan", fields.startsWith("node=") ? fields : "node=local&" + fields).body();
	}

	private static void share() throws Exception {
		// Turns on sharing of all interfaces and empties the explicit list.
		assertEquals(200, post("/app/api/objects/vpnConfiguration", "{\"allServerLANInterfaces\":true,\"serverLANInterfaces\":[]}").statusCode());
	}

	private static JsonNode settings() throws Exception {
		// Reads the configuration with ADMIN credentials and returns its resource part.
		return JSON.readTree(get("/app/api/objects/vpnConfiguration", ADMIN).body()).path("resource");
	}

	private static String alerts(HttpClient browser) throws Exception {
		return send(browser, request("/app/ui/alerts")).body();
	}

	private static HttpResponse<String> act(HttpClient browser, String action) throws Exception {
		// Posts an empty body to an alert action; callers read the redirect through location().
		return send(browser, request(action).POST(HttpRequest.BodyPublishers.noBody()));
	}
}
