/*
 * Tests live throughput sampling, per-minute usage logging, the dashboard, the download pages and
 * the page extenders, mostly through pages and JSON as the admin and user browsers see them.
 * Transfer counters are fed through the in-memory platform service's record method. Because
 * samples are taken on a timer, summary() polls /vpn-graph/throughput-summary until a predicate
 * holds. MinuteUsage is loaded by the plug-in's class loader through inPlugin and calls the
 * per-minute collector directly, so no test waits for a real minute. Tests that switch
 * nodal.preferredMode to HYBRID restore ON_PREM in finally.
 */
package com.elvevik.plugins.nodal.vpnserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.nodal.core.lib.util.Keys;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ReflectionUtils;

/** Statistics, the dashboard, the download pages and the page extenders (ON_PREM, HYBRID for a while). */
class StatsTest extends TestServer {

	@Test
	void throughputFollowsTheTransferCountersOfNetworksAndPeers() throws Exception {
		// network() waits for the networkStarted log line, so sampling sees the interface.
		var net = network("st1", "10.61.0.0/24");
		network("st2", "10.62.0.0/24");
		// Basic authentication and the everyone role let the USER credentials fetch the
		// configuration with a plain GET.
		post("/app/api/objects/wireguardClient", "{\"name\":\"st1-wg\",\"network\":{\"uuid\":\"" + net.path("uuid").asText()
				+ "\"},\"allowHTTPBasicAuthentication\":true,\"roles\":[\"everyone\"]}");
		var conf = get("/get-vpn/st1-wg/user.wg.conf", USER).body();
		// The regex extracts the PrivateKey line, which is Base64-decoded and turned into the
		// peer's public key as the server knows it.
		var pub = Keys.pubkey(Base64.getDecoder().decode(conf.replaceAll("(?s).*\nPrivateKey = ([^\n]*).*", "$1"))).getBase64PublicKey();

		os().record("st1", pub, Instant.now(), null, 1000, 400);
		// Waits until a sample has seen 1000, so the next change is measured from tx 1000 and rx
		// 400.
		summary(s -> s.path("st1").path("tx").asLong() == 1000);
		os().record("st1", pub, Instant.now(), null, 1500, 600);
		/* The first sample that sees the new counters gives the change since the one before. */
		var summary = summary(s -> s.path("st1").path("tx").asLong() == 1500);
		// With one sample each second, tx goes from 1000 to 1500, giving 500, and rx from 400 to
		// 600, giving 200, from the single active peer.
		assertEquals("1 500 200", summary.path("st1").path("active").asInt() + " " + summary.path("st1").path("txBps").asLong() + " "
				+ summary.path("st1").path("rxBps").asLong());
		/* "*" averages the networks' counters and adds up their peers. */
		var networks = summary.size() - 1;
		assertEquals((1500 / networks) + " " + (600 / networks) + " 1", summary.path("*").path("tx").asLong() + " " + summary.path("*").path("rx").asLong()
				+ " " + summary.path("*").path("active").asInt());

		// The per-peer view gives the cumulative counters; an unknown key answers with zeros
		// instead of an error.
		var peer = JSON.readTree(get("/vpn-graph/peer-throughput?pubkey=" + URLEncoder.encode(pub, StandardCharsets.UTF_8), ADMIN).body());
		assertEquals("1 1500 600", peer.path("active").asInt() + " " + peer.path("tx").asLong() + " " + peer.path("rx").asLong());
		var unknown = JSON.readTree(get("/vpn-graph/peer-throughput?pubkey=none", ADMIN).body());
		assertEquals("0 0", unknown.path("active").asInt() + " " + unknown.path("tx").asLong());
		assertEquals(401, get("/vpn-graph/throughput-summary", null).statusCode());
	}

	@Test
	void eachMinuteLogsTheUsageOfTheTenantsNetworksOnce() throws Exception {
		network("su1", "10.65.0.0/24");
		network("su2", "10.66.0.0/24");
		// Both networks must appear in the summary before the collector runs, so each has a state.
		summary(s -> s.has("su1") && s.has("su2"));
		// One collection pass per running network must log exactly one MINUTE row for su1.
		inPlugin(MinuteUsage.class, null);
		assertEquals(1, JSON.readTree(get("/app/api/usage/all/vpn,MINUTE,su1,tx/1", ADMIN).body()).size());
	}

	@Test
	void theDashboardShowsItsWidgetsToAnAdministratorWithANetwork() throws Exception {
		// Every network is deleted first, because the widgets appear only once a network exists.
		for (var network : JSON.readTree(get("/app/api/objects/networks", ADMIN).body()).path("resources"))
			send(HttpClient.newHttpClient(), asAdmin(request("/app/api/objects/networks/" + network.path("uuid").asText()).DELETE()));
		assertContains(send(admin, request("/app/ui/dashboard")).body(), "<p id=\"noWidgets\">");
		network("dash", "10.63.0.0/24");
		summary(s -> s.has("dash"));
		var board = send(admin, request("/app/ui/dashboard")).body();
		var widgets = List.of("liveThroughputInGauge", "liveThroughputOutGauge", "throughputChart", "activePeersChart", "totalTrafficChart");
		// Each widget id must come after the previous one; the first only needs to be present past
		// position 0.
		for (var i = 0; i < widgets.size(); i++)
			assertTrue(board.indexOf("id=\"widget-" + widgets.get(i) + "\"") > (i == 0 ? 0 : board.indexOf("id=\"widget-" + widgets.get(i - 1) + "\"")), widgets.get(i));
		assertContains(board, "<tr data-iface=\"dash\" id=\"iface-dash\">", "<option value=\"dash\">dash</option>",
				"<option value=\"1\" jad:i18n=\"graph.days.1\" selected>Last day</option>", "<script src=\"/app/content/js/throughput.js\"></script>",
				"<link rel=\"stylesheet\" href=\"/app/content/css/throughput.css\">");
		// A non-admin sees no widgets even with a network.
		assertContains(send(user, request("/app/ui/dashboard")).body(), "<p id=\"noWidgets\">");
		assertContains(get("/app/content/js/throughput.js", null).body(), "/vpn-graph/throughput-summary");
	}

	@Test
	void theClientDownloadPageOffersTheFilesOfItsFeed() throws Exception {
		// The feed sits under the data directory; its descriptor lists client.deb at 2048 bytes,
		// which the page shows as 2 KiB.
		var feed = Files.createDirectories(data.resolve("updates/downloads.vendor.example/nodal-vpn-client-native/stable"));
		Files.writeString(feed.resolve("updates.xml"), "<updateDescriptor><entry fileName=\"client.deb\" newVersion=\"1.2.3\" fileSize=\"2048\"/></updateDescriptor>");
		Files.writeString(feed.resolve("client.deb"), "client");
		assertContains(send(user, request("/app/ui/download-vpn")).body(), "<h1 id=\"productName\">Nodal VPN Client</h1>",
				"<form id=\"downloadForm\" method=\"post\">", "<option value=\"client.deb\">client.deb (1.2.3, 2 KiB)</option>");
		// The download post redirects to an absolute file URL that a client without cookies can
		// fetch.
		var file = location(form(user, "/app/ui/download-vpn", "download=client.deb"));
		assertEquals("client", send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create(file))).body());
		// A name that the feed does not list is refused with a message.
		assertContains(form(user, "/app/ui/download-vpn", "download=other.deb").body(), "That file is not offered.");
	}

	@Test
	void theAgentDownloadPageAddsTheContainerNote() throws Exception {
		assertContains(send(admin, request("/app/ui/download-nodal-agent")).body(), "<h1 id=\"productName\">Nodal Agent</h1>",
				"There are no downloads to offer just now.", "The agent is also offered as a container image.", "<code>docker pull vendor/nodal-agent</code>");
	}

	@Test
	void theExtendersAddTheSwitchScriptMicroChartsAndRefreshAndDropTheAgentSelectorOnPremises() throws Exception {
		var net = network("ext", "10.64.0.0/24");
		assertContains(send(admin, request("/app/ui/search/networks")).body(), "<script src=\"/app/content/js/vpn.js\"></script>",
				"<script src=\"/app/content/amcharts/micro-charts.js\" data-chart=\"networksMicroUsage\"></script>",
				"data-micro-usage-chart-url=\"/app/api/usage/all/vpn,MINUTE,ext,txbps/1\"");
		assertContains(send(admin, request("/app/ui/search/vpnNodeAgents")).body(), "<meta http-equiv=\"refresh\" content=\"10\">");
		var edit = "/app/ui/update/networks/" + net.path("uuid").asText();
		var onPrem = send(admin, request(edit)).body();
		assertContains(onPrem, "name=\"cidr\" value=\"10.64.0.0/24\"");
		// On premises the edit page has no node-agent field at all.
		assertFalse(onPrem.contains("nodeAgent"), onPrem);
		// The switch takes effect on the next page render, without a restart.
		System.setProperty("nodal.preferredMode", "HYBRID");
		try {
			assertContains(send(admin, request(edit)).body(), "<select id=\"nodeAgentDropdown\" name=\"nodeAgent\">");
		} finally {
			System.setProperty("nodal.preferredMode", "ON_PREM");
		}
	}

	/** Inside the plug-in: the per-minute usage timers of the running networks, each run once as a minute runs them. */
	public static class MinuteUsage implements Function<Void, Void> {

		/**
		 * Injected by createBean when inPlugin builds this class inside the plug-in.
		 */
		@Autowired
		private NetworkStatsService stats;

		@Autowired
		private NetworkStateService states;

		@Override
		public Void apply(Void none) {
			// Looked up by reflection with its exact parameter type and made accessible, so it can
			// be called without a timer.
			var timer = ReflectionUtils.findMethod(stats.getClass(), "collectPerMinuteUsage", NetworkStateService.InterfaceState.class);
			ReflectionUtils.makeAccessible(timer);
			// Iterates a copy of the states, so changes to the live collection during collection
			// do not affect this pass.
			new ArrayList<>(states.states()).forEach(state -> ReflectionUtils.invokeMethod(timer, stats, state));
			return null;
		}
	}

	/** Waits a little for the live summaries (sampled each second) to show what is asked for. */
	private static JsonNode summary(Predicate<JsonNode> wanted) throws Exception {
		// At most 100 tries 50 ms apart, so roughly five seconds before giving up.
		for (var i = 0; i < 100; i++) {
			var summary = JSON.readTree(send(admin, request("/vpn-graph/throughput-summary")).body());
			if (wanted.test(summary))
				return summary;
			Thread.sleep(50);
		}
		// Thrown as an AssertionError so that the calling test fails instead of erroring.
		throw new AssertionError("The summaries did not come to what was wanted.");
	}
}
