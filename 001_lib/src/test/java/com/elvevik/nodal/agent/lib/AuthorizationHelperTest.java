/*
 * Runs AuthorizationHelper's device flow against an in-process HTTP server that plays the
 * device-code, token and key-exchange endpoints. Before each test, user.home points at a fresh
 * temporary directory, so every test writes its own USER-scope agent.ini. The tests check what the
 * helper sends, what it stores, when it refuses to act, and how tenant names become URLs.
 */
package com.elvevik.nodal.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.oauth.client.PromptingCertManager;
import com.sshtools.jini.INI;
import com.sshtools.jini.config.INISet.Scope;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthorizationHelperTest {

	/**
	 * Before each test, user.home is redirected here, so Configuration(Scope.USER) reads and
	 * writes its file under this directory.
	 */
	@TempDir
	Path home;

	private HttpServer server;
	/**
	 * Counts the token polls so far; the handler answers pending on even counts and gives a token
	 * on odd ones.
	 */
	private final AtomicInteger polls = new AtomicInteger();
	/**
	 * Records each key exchange as the Authorization header, a space, and the URL-decoded form
	 * body, so the tests can search it.
	 */
	private final List<String> exchanges = new ArrayList<>();
	private String url;

	@BeforeEach
	void setUp() throws IOException {
		System.setProperty("user.home", home.toString());
		// Port 0 lets the system pick a free port. The field url is built from that port after
		// start, and the device handler reads it only when it answers.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/oauth2/device", ex -> reply(ex, 200,
				"{\"device_code\":\"dev1\",\"user_code\":\"ABCD-EFGH\",\"verification_uri\":\"" + url
						+ "/app/ui/oauth2-device\",\"expires_in\":30,\"interval\":1}"));
		server.createContext("/oauth2/token", ex -> {
			// Alternates between pending and success: poll 0 gets authorization_pending, poll 1
			// gets tok1, poll 2 is pending again, and so on, so each authorization polls twice.
			if (polls.getAndIncrement() % 2 == 0)
				reply(ex, 400, "{\"error\":\"authorization_pending\"}");
			else
				reply(ex, 200, "{\"access_token\":\"tok1\",\"token_type\":\"Bearer\",\"expires_in\":60}");
		});
		server.createContext("/nodal-agent/exchange-keys", ex -> {
			var body = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
					StandardCharsets.UTF_8);
			exchanges.add(ex.getRequestHeaders().getFirst("Authorization") + " " + body);
			// Echoes the name form field back as agentName; the pattern keeps the text after name=
			// up to the next ampersand, so name=agent-1&force=true gives agent-1.
			var name = body.replaceAll(".*name=([^&]*).*", "$1");
			reply(ex, 200, "{\"username\":\"alice\",\"tenant\":\"acme\",\"serverId\":\"s1\",\"port\":2222,\"agentName\":\"" + name + "\"}");
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void tearDown() {
		server.stop(0);
	}

	/**
	 * Sends the JSON with its exact byte length, then closes the exchange to end the response.
	 */
	private static void reply(HttpExchange ex, int status, String json) throws IOException {
		var b = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/**
	 * Builds a helper for the test server. Its cert manager accepts nothing, prompts for nothing
	 * and runs toolkit work on the calling thread, and each user code shown is recorded. A null
	 * name skips withName.
	 */
	private AuthorizationHelper helper(INI ini, String name, boolean force, List<String> prompts) {
		var bldr = new AuthorizationHelper.Builder().withConfiguration(ini).withTenantUrl(url).withForce(force)
				.withCertManager(new PromptingCertManager(null, true) {
					public void accept(String k) {}
					public boolean isAccepted(String k) { return false; }
					public void reject(String k) {}
					public void save(String k) {}
					public boolean promptForCertificate(PromptType t, String a, String b, String c, String d, String e) { return false; }
					protected boolean isToolkitThread() { return true; }
					protected void runOnToolkitThread(Runnable r) { r.run(); }
				}).onPrompt(code -> prompts.add(code.user_code()));
		if (name != null)
			bldr.withName(name);
		return bldr.build();
	}

	@Test
	void registersThenRefusesASecondRegistrationUnlessForced() throws Exception {
		var cfg = new Configuration(Scope.USER);
		var prompts = new ArrayList<String>();
		// On the first registration, one prompt shows the user code, and one exchange carries the
		// bearer token tok1, the chosen name and an ssh-rsa public key.
		helper(cfg.document(), "agent-1", false, prompts).authorizeAndRegister();

		assertEquals(List.of("ABCD-EFGH"), prompts);
		assertEquals(1, exchanges.size());
		assertTrue(exchanges.get(0).startsWith("Bearer tok1 "));
		assertTrue(exchanges.get(0).contains("name=agent-1"));
		assertTrue(exchanges.get(0).contains("pubkey=ssh-rsa "));
		// Reopening from disk proves the helper saved the server's answer, the tenant URL, the
		// name and a private key, not just an in-memory change.
		var reopened = new Configuration(Scope.USER);
		assertEquals("alice", reopened.cloud().get("username"));
		assertEquals("acme", reopened.cloud().get("tenant"));
		assertEquals(url, reopened.cloud().get("url"));
		assertEquals("agent-1", reopened.name());
		var key = reopened.agent().get("private-key");
		assertTrue(key.contains("PRIVATE KEY"));

		// The agent is already registered and force is off, so the helper throws before any
		// exchange and the count stays at 1.
		assertThrows(IllegalStateException.class,
				() -> helper(cfg.document(), "agent-1", false, prompts).authorizeAndRegister());
		assertEquals(1, exchanges.size());

		// A forced run with no name sends force=true and the stored name. The private key on disk
		// then differs from the first one.
		helper(cfg.document(), null, true, prompts).authorizeAndRegister();
		assertTrue(exchanges.get(1).contains("force=true"));
		assertTrue(exchanges.get(1).contains("name=" + cfg.name()));
		assertTrue(!key.equals(new Configuration(Scope.USER).agent().get("private-key")));
	}

	@Test
	void badNameIsRejectedBeforeTheKeysAreSent() {
		var cfg = new Configuration(Scope.USER);
		// An invalid name fails before the exchange, and nothing from the server reaches the cloud
		// section.
		assertThrows(IllegalArgumentException.class,
				() -> helper(cfg.document(), "bad name!", false, new ArrayList<>()).authorizeAndRegister());
		assertEquals(0, exchanges.size());
		assertEquals(false, cfg.cloud().contains("username"));
		// validateAgentName rejects the empty string and accepts letters, a digit, an underscore
		// and a hyphen, as in Agent_1-b.
		assertThrows(IllegalArgumentException.class, () -> AuthorizationHelper.validateAgentName(""));
		AuthorizationHelper.validateAgentName("Agent_1-b");
	}

	@Test
	void formatTenantUrl() {
		var cloud = new Configuration(Scope.USER).cloud();
		// A value with a scheme is kept as it is, and a dotted host gets https. A bare tenant name
		// becomes a subdomain of root-url's host, keeping its scheme, path and any port except
		// that scheme's default, as http on port 80 shows.
		assertEquals("http://x.example:81", AuthorizationHelper.formatTenantUrl(cloud, "http://x.example:81"));
		assertEquals("https://acme.example.com", AuthorizationHelper.formatTenantUrl(cloud, "acme.example.com"));
		cloud.put("root-url", "https://cloud.example/base");
		assertEquals("https://acme.cloud.example/base", AuthorizationHelper.formatTenantUrl(cloud, "acme"));
		cloud.put("root-url", "https://cloud.example:8443");
		assertEquals("https://acme.cloud.example:8443", AuthorizationHelper.formatTenantUrl(cloud, "acme"));
		cloud.put("root-url", "http://cloud.example:80");
		assertEquals("http://acme.cloud.example", AuthorizationHelper.formatTenantUrl(cloud, "acme"));
	}
}
