/*
 * Checks what the plug-in sets up at startup and how its endpoints, menus and settings then
 * behave, using the class's ON_PREM server and the messages the shared log handler collects. Two
 * tests change the mode. One closes the platform and starts it again in HYBRID. The other sets the
 * nodal.preferredMode property before saving the settings. Both put ON_PREM back in finally so
 * that later tests on the shared instance see the mode they expect.
 */
package com.elvevik.plugins.nodal.vpnserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The plug-in as the platform stand-in's start joins it, used over HTTP the way its users do. */
class ServerStartTest extends TestServer {

	/**
	 * The file name under the data directory of the agents' SSH host key; its bytes are compared
	 * across a restart.
	 */
	private static final String HOST_KEY = "vpnnodeagent_host_key_ecdsa_521";

	@Test
	void startupHooksRunAndMakeTheClientPolicy() throws Exception {
		for (var hook : List.of("NetworkServiceImpl", "NetworkStatsServiceImpl", "VPNNodeAgentServiceImpl"))
			assertTrue(LOG.contains("Application startup: " + hook), hook);
		assertTrue(LOG.contains("VPN mode is now ON_PREM, removing any SSH interfaces .."));
		assertTrue(get("/app/api/objects/vPNAuthenticationPolicy", ADMIN).body().contains("\"name\":\"VPN Client Policy\""));
		assertEquals("{\"resources\":[],\"success\":true}", get("/app/api/objects/vpnNodeAgentInterface", ADMIN).body());
		// The key is written even in ON_PREM, where no agent interface exists.
		assertTrue(Files.size(data.resolve(HOST_KEY)) > 0);
	}

	@Test
	void hybridStartMakesTheAgentInterfaceAndKeepsTheHostKey() throws Exception {
		// The bytes are read before closing, so the restart must reuse the same file rather than
		// make a new key.
		var key = Files.readAllBytes(data.resolve(HOST_KEY));
		// The old platform is closed first, because start replaces the static platform and both
		// browsers.
		platform.close();
		try {
			start("HYBRID");
			assertTrue(LOG.stream().anyMatch(m -> m.startsWith("VPN mode is HYBRID, so we need an SSH interface.")));
			var interfaces = get("/app/api/objects/vpnNodeAgentInterface", ADMIN).body();
			assertTrue(interfaces.contains("\"name\":\"VPN Node Agents\"") && interfaces.contains("\"portToBind\":5022"), interfaces);
			assertArrayEquals(key, Files.readAllBytes(data.resolve(HOST_KEY)));
		} finally {
			// Closes the HYBRID instance and restarts ON_PREM on the same data, so the class
			// teardown closes that one and the remaining tests see ON_PREM.
			platform.close();
			start("ON_PREM");
		}
	}

	@Test
	void legacyEndpointsAnswer() throws Exception {
		// The legacy endpoints are called with no credentials at all.
		var stat = get("/vpn-stat", null);
		assertEquals(200, stat.statusCode());
		assertTrue(stat.body().contains("\"protocol\":3"), stat.body());
		var info = get("/app/api/brand/info", null);
		assertTrue(info.body().contains("\"logo\":\"/app/content/logo.svg\""), info.body());
		var logo = get("/app/api/brand/logo", null);
		assertEquals("image/svg+xml", logo.headers().firstValue("Content-Type").orElse(""));
		assertTrue(logo.body().contains("<svg"));
		var oldClient = get("/app/logonBoxVPNClient", null);
		// The old client path answers with a 500 error whose body tells the caller to upgrade.
		assertEquals(500, oldClient.statusCode());
		assertTrue(oldClient.body().contains("Please upgrade your client."));
	}

	@Test
	void menusShowTheVPNEntriesOfOnPrem() throws Exception {
		var admin = get("/app/api/menus", ADMIN).body();
		for (var path : List.of("/app/ui/search/networks", "/app/ui/search/networkClients", "/app/ui/search/networkDevices", "/app/ui/lan"))
			assertTrue(admin.contains("\"path\":\"" + path + "\""), path);
		// ON_PREM shows no node-agent entries, and the user's device page is not in the admin
		// menu.
		assertFalse(admin.contains("vpnNodeAgents"), admin);
		assertFalse(admin.contains("/app/ui/vpn-devices"), admin);
		var user = get("/app/api/menus", USER).body();
		assertTrue(user.contains("\"path\":\"/app/ui/vpn-devices\""), user);
		assertFalse(user.contains("/app/ui/search/"), user);
		assertEquals(401, get("/app/api/menus", null).statusCode());
	}

	@Test
	void aPlainUserLandsOnTheirDevices() throws Exception {
		// The plain user's browser is sent from the UI root to their own devices.
		assertEquals("/app/ui/vpn-devices", location(send(user, request("/app/ui/"))));
		var devices = send(user, request("/app/ui/vpn-devices"));
		assertEquals(200, devices.statusCode());
		assertTrue(devices.body().contains("You have no devices yet."), devices.body());
	}

	@Test
	void savingTheVPNSettingsFiresItsUpdate() throws Exception {
		// The property is set before saving because the update listener creates the interface for
		// whatever mode is chosen at save time.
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
			// Saving empty settings after switching back to ON_PREM fires the update again, and
			// that removes the interface, as the check below shows.
			post("/app/api/objects/vpnConfiguration", "{}");
		}
		assertEquals("{\"resources\":[],\"success\":true}", get("/app/api/objects/vpnNodeAgentInterface", ADMIN).body());
	}
}
