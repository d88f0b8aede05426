package com.elvevik.plugins.nodal.vpnserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.platform.Platform;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in as the platform stand-in's start joins it, used over HTTP the way its users do. */
class ServerStartTest {

	private static final String ADMIN = "admin:secret";
	private static final String USER = "user:pass";
	private static final String HOST_KEY = "vpnnodeagent_host_key_ecdsa_521";
	private static final List<String> LOG = new CopyOnWriteArrayList<>();
	private static final Logger PLUGIN_LOG = Logger.getLogger("com.elvevik");

	@TempDir
	static Path data;

	private static Platform platform;

	@BeforeAll
	static void start() throws Exception {
		PLUGIN_LOG.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				LOG.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		platform = start("ON_PREM");
	}

	@AfterAll
	static void stop() throws Exception {
		platform.close();
	}

	@Test
	void startupHooksRunAndMakeTheClientPolicy() throws Exception {
		for (var hook : List.of("NetworkServiceImpl", "NetworkStatsServiceImpl", "VPNNodeAgentServiceImpl"))
			assertTrue(LOG.contains("Application startup: " + hook), hook);
		assertTrue(LOG.contains("VPN mode is now ON_PREM, removing any SSH interfaces .."));
		assertTrue(get("/app/api/objects/vPNAuthenticationPolicy", ADMIN).body().contains("\"name\":\"VPN Client Policy\""));
		assertEquals("{\"resources\":[],\"success\":true}", get("/app/api/objects/vpnNodeAgentInterface", ADMIN).body());
		assertTrue(Files.size(data.resolve(HOST_KEY)) > 0);
	}

	@Test
	void hybridStartMakesTheAgentInterfaceAndKeepsTheHostKey() throws Exception {
		var key = Files.readAllBytes(data.resolve(HOST_KEY));
		platform.close();
		try {
			platform = start("HYBRID");
			assertTrue(LOG.stream().anyMatch(m -> m.startsWith("VPN mode is HYBRID, so we need an SSH interface.")));
			var interfaces = get("/app/api/objects/vpnNodeAgentInterface", ADMIN).body();
			assertTrue(interfaces.contains("\"name\":\"VPN Node Agents\"") && interfaces.contains("\"portToBind\":5022"), interfaces);
			assertArrayEquals(key, Files.readAllBytes(data.resolve(HOST_KEY)));
		} finally {
			platform.close();
			platform = start("ON_PREM");
		}
	}

	@Test
	void legacyEndpointsAnswer() throws Exception {
		var stat = get("/vpn-stat", null);
		assertEquals(200, stat.statusCode());
		assertTrue(stat.body().contains("\"protocol\":3"), stat.body());
		var info = get("/app/api/brand/info", null);
		assertTrue(info.body().contains("\"logo\":\"/app/content/logo.svg\""), info.body());
		var logo = get("/app/api/brand/logo", null);
		assertEquals("image/svg+xml", logo.headers().firstValue("Content-Type").orElse(""));
		assertTrue(logo.body().contains("<svg"));
		var oldClient = get("/app/logonBoxVPNClient", null);
		assertEquals(500, oldClient.statusCode());
		assertTrue(oldClient.body().contains("Please upgrade your client."));
	}

	@Test
	void menusShowTheVPNEntriesOfOnPrem() throws Exception {
		var admin = get("/app/api/menus", ADMIN).body();
		for (var path : List.of("/app/ui/search/networks", "/app/ui/search/networkClients", "/app/ui/search/networkDevices", "/app/ui/lan"))
			assertTrue(admin.contains("\"path\":\"" + path + "\""), path);
		assertFalse(admin.contains("vpnNodeAgents"), admin);
		assertFalse(admin.contains("/app/ui/vpn-devices"), admin);
		var user = get("/app/api/menus", USER).body();
		assertTrue(user.contains("\"path\":\"/app/ui/vpn-devices\""), user);
		assertFalse(user.contains("/app/ui/search/"), user);
		assertEquals(401, get("/app/api/menus", null).statusCode());
	}

	@Test
	void networksTableNeedsALoggedInAdministrator() throws Exception {
		var browser = browser();
		assertEquals("/app/ui/login", location(send(browser, request("/app/ui/search/networks"))));
		assertEquals("/app/ui/search/networks", location(logIn(browser, "admin", "secret")));
		var table = send(browser, request("/app/ui/search/networks"));
		assertEquals(200, table.statusCode());
		assertTrue(table.body().contains("<th jad:i18n=\"endpoint.label\">Endpoint</th>"), table.body());
		assertTrue(table.body().contains("<script src=\"/app/content/js/vpn.js\">"), table.body());
		assertEquals(403, get("/app/ui/search/networks", USER).statusCode());
	}

	@Test
	void aPlainUserLandsOnTheirDevices() throws Exception {
		var browser = browser();
		assertEquals("/app/ui/login?error", location(logIn(browser, "user", "wrong")));
		assertEquals("/app/ui/", location(logIn(browser, "user", "pass")));
		assertEquals("/app/ui/vpn-devices", location(send(browser, request("/app/ui/"))));
		var devices = send(browser, request("/app/ui/vpn-devices"));
		assertEquals(200, devices.statusCode());
		assertTrue(devices.body().contains("You have no devices yet."), devices.body());
	}

	@Test
	void savingTheVPNSettingsFiresItsUpdate() throws Exception {
		System.setProperty("nodal.preferredMode", "HYBRID");
		try {
			var saved = post("/app/api/objects/vpnConfiguration", "{\"clientAccent\":\"#336699\",\"downloadMbytesPerSec\":50}");
			assertEquals(200, saved.statusCode(), saved.body());
			var settings = get("/app/api/objects/vpnConfiguration", ADMIN).body();
			assertTrue(settings.contains("\"clientAccent\":\"#336699\"") && settings.contains("\"downloadMbytesPerSec\":50"), settings);
			/* The plug-in's listener of the update made the agents' SSH interface for the mode now chosen. */
			assertTrue(get("/app/api/objects/vpnNodeAgentInterface", ADMIN).body().contains("\"name\":\"VPN Node Agents\""));
		} finally {
			System.setProperty("nodal.preferredMode", "ON_PREM");
			post("/app/api/objects/vpnConfiguration", "{}");
		}
		assertEquals("{\"resources\":[],\"success\":true}", get("/app/api/objects/vpnNodeAgentInterface", ADMIN).body());
	}

	private static Platform start(String mode) throws Exception {
		System.setProperty("platform.data", data.toString());
		System.setProperty("platform.httpPort", "0");
		System.setProperty("platform.users", ADMIN + ":admin," + USER);
		System.setProperty("nodal.preferredMode", mode);
		return Platform.start(List.of(Path.of(VPNPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
	}

	private static HttpClient browser() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	private static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create("http://localhost:" + platform.port() + path));
	}

	private static HttpResponse<String> logIn(HttpClient browser, String username, String password) throws Exception {
		return send(browser, request("/app/ui/login").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("username=" + username + "&password=" + password)));
	}

	private static HttpResponse<String> get(String path, String credentials) throws Exception {
		var request = request(path);
		if (credentials != null)
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		return send(HttpClient.newHttpClient(), request);
	}

	private static HttpResponse<String> post(String path, String json) throws Exception {
		return send(HttpClient.newHttpClient(), request(path).header("Content-Type", "application/json")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(ADMIN.getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString(json)));
	}

	private static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String location(HttpResponse<String> response) {
		assertEquals(302, response.statusCode());
		return response.headers().firstValue("Location").orElseThrow();
	}
}
