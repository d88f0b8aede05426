/*
 * Drives the OAuth device flow over HTTP against the class's ON_PREM server. A client program asks
 * for a device code, a separate logged-in browser approves its user_code at /app/ui/oauth2-device,
 * and a token poll with the device_code then returns a bearer token. That token is spent at
 * /acquire-vpn, /get-vpn or the agent key exchange, depending on the requested scope. The one-time
 * setup makes a single network with two WireGuard clients that all tests share, and every test
 * approves before it polls.
 */
package com.elvevik.plugins.nodal.vpnserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.elvevik.nodal.core.lib.util.Keys;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The OAuth device flow (ON_PREM): the client program's path (on a network's default client), bearer downloads, refused approvals, the agent scope's token. */
class OAuthTest extends TestServer {

	/**
	 * Set once in the class setup: the network's uuid links the clients to it, and its public key
	 * must appear as the peer in an acquired configuration.
	 */
	static String network, networkKey;

	/**
	 * JUnit runs the inherited start first, so the platform and both logged-in browsers already
	 * exist here.
	 */
	@BeforeAll
	static void clients() throws Exception {
		var created = create("oa", "\"cidr\":\"10.60.0.0/24\"");
		network = created.path("uuid").asText();
		networkKey = created.path("publicKey").asText();
		// Open to the everyone role, so the plain user may approve and download for it.
		client("oa-get", "\"roles\":[\"everyone\"]");
		// Assigned to admin alone, which is what makes the plain user's approval fail later.
		client("oa-other", "\"users\":[\"admin\"]");
	}

	@Test
	void aClientProgramApprovedInTheBrowserAcquiresItsConfiguration() throws Exception {
		// A cookie-keeping client stands in the program's place, apart from the approving browser.
		var program = browser();
		assertEquals("/app/ui/oauth2-device", location(send(program, request("/vpn-auth/default-oa"))));
		var code = JSON.readTree(form(program, "/vpn-device/default-oa", "scope=acquireVpn").body());
		var port = "http://localhost:" + platform.port();
		assertEquals(port + "/vpn-auth/default-oa", code.path("verification_uri").asText());

		var user = browser();
		// Cuts the scheme, host and port off the complete verification link so that request() can
		// rebuild it; this relies on the link sharing the server's origin.
		var verify = code.path("verification_uri_complete").asText().substring(port.length());
		assertEquals("/app/ui/oauth2-device?user_code=" + code.path("user_code").asText(), location(send(user, request(verify))));
		// Without a session the device page sends the browser to the login page first.
		assertEquals("/app/ui/login", location(send(user, request("/app/ui/oauth2-device?user_code=" + code.path("user_code").asText()))));
		logIn(user, "user", "pass");
		assertContains(send(user, request("/app/ui/oauth2-device?user_code=" + code.path("user_code").asText())).body(), "A VPN configuration for this device");
		var approved = approve(user, code).body();
		assertContains(approved, "Approved.");
		assertFalse(approved.contains("You may not approve this"));

		// A single poll with no retry, which works only because the approval above has already
		// happened.
		var token = JSON.readTree(poll(code).body());
		assertEquals("Bearer", token.path("token_type").asText());
		var pub = Keys.genkey().getBase64PublicKey();
		// The key is URL-encoded because Base64 can contain '+', '/' and '=', which a form body
		// would alter.
		var acquire = "name=laptop&os=LINUX&pubkey=" + URLEncoder.encode(pub, StandardCharsets.UTF_8) + "&instance=" + UUID.randomUUID();
		var payload = JSON.readTree(withToken(program, "/acquire-vpn", "Bearer " + token.path("access_token").asText(), acquire).body());
		assertEquals("user", payload.path("username").asText());
		assertContains(payload.path("content").asText(), "PublicKey = " + pub, "Address = 10.60.0.", "PublicKey = " + networkKey);

		// Here a bad or missing token gives 400, unlike /get-vpn, which answers an anonymous call
		// with a 401 challenge.
		assertEquals(400, withToken(program, "/acquire-vpn", "Bearer nonsense", acquire).statusCode());
		assertEquals(400, form(program, "/acquire-vpn", acquire).statusCode());
	}

	@Test
	void aGetVpnTokenDownloadsTheConfigurationAndNoCredentialsGetTheBearerChallenge() throws Exception {
		var anonymous = get("/get-vpn/oa-get/user.wg.conf", null);
		assertEquals(401, anonymous.statusCode());
		assertEquals("Bearer realm=\"JAD\"", anonymous.headers().firstValue("WWW-Authenticate").orElseThrow());

		// A cookie-less client asks the generic device endpoint, so only the scope ties the code
		// to downloading.
		var code = JSON.readTree(form(HttpClient.newHttpClient(), "/oauth2/device", "scope=getVpn").body());
		approve(user, code);
		var token = "Bearer " + JSON.readTree(poll(code).body()).path("access_token").asText();
		var download = send(HttpClient.newHttpClient(), request("/get-vpn/oa-get/user.wg.conf?name=phone").header("Authorization", token));
		assertEquals(200, download.statusCode(), download.body());
		assertContains(download.body(), "[Interface]\nPrivateKey = ", "Address = 10.60.0.");

		// A token of the getVpn scope does not open the agent key exchange.
		assertEquals(401, withToken(HttpClient.newHttpClient(), "/nodal-agent/exchange-keys", token, "name=agent1&pubkey=key&saslUid=0").statusCode());
	}

	@Test
	void approvingForAClientTheUserIsNotAssignedToIsRefused() throws Exception {
		var program = browser();
		var code = JSON.readTree(form(program, "/vpn-device/oa-other", "scope=acquireVpn").body());
		var user = browser();
		logIn(user, "user", "pass");
		send(user, request("/vpn-auth/oa-other"));
		var refused = approve(user, code);
		// The refusal comes from the approval itself, because oa-other is not assigned to the
		// plain user.
		assertEquals(403, refused.statusCode());
		assertContains(refused.body(), "Not assigned to you.");
	}

	@Test
	void theAgentScopesApprovalRedirectsAndItsTokenReachesTheKeyExchange() throws Exception {
		var code = JSON.readTree(form(HttpClient.newHttpClient(), "/oauth2/device", "scope=exchangeVPNKeys").body());
		// An admin approval of the agent scope redirects to the agents list instead of showing a
		// page.
		assertEquals("/app/ui/search/vpnNodeAgents", location(approve(admin, code)));
		var exchange = "name=agent1&pubkey=key&saslUid=0";
		assertEquals(401, form(HttpClient.newHttpClient(), "/nodal-agent/exchange-keys", exchange).statusCode());
		/* ON_PREM has no agent SSH interface: the owner reaches the registration, which refuses. */
		var registered = withToken(HttpClient.newHttpClient(), "/nodal-agent/exchange-keys", "Bearer " + JSON.readTree(poll(code).body()).path("access_token").asText(), exchange);
		assertEquals("{\"error\":\"general\",\"error_description\":\"No SSH interface is configured.\"}", registered.body());
	}

	/**
	 * Saves a client as admin with the fields spliced in as raw JSON members, so they must form a
	 * valid member list.
	 */
	private static void client(String name, String fields) throws Exception {
		var saved = post("/app/api/objects/wireguardClient", "{\"name\":\"" + name + "\",\"network\":{\"uuid\":\"" + network + "\"}," + fields + "}");
		assertEquals(200, saved.statusCode(), saved.body());
	}

	/**
	 * Whether this approves, refuses or redirects depends on the session of the browser that posts
	 * it.
	 */
	private static HttpResponse<String> approve(HttpClient browser, JsonNode code) throws Exception {
		return form(browser, "/app/ui/oauth2-device", "user_code=" + code.path("user_code").asText());
	}

	private static HttpResponse<String> withToken(HttpClient client, String path, String authorization, String body) throws Exception {
		return send(client, request(path).header("Authorization", authorization).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)));
	}

	/**
	 * A fresh client without cookies polls, so only the device_code identifies the grant.
	 */
	private static HttpResponse<String> poll(JsonNode code) throws Exception {
		return form(HttpClient.newHttpClient(), "/oauth2/token", "grant_type=urn:ietf:params:oauth:grant-type:device_code&device_code=" + code.path("device_code").asText());
	}
}
