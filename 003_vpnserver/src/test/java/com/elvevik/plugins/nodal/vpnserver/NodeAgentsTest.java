/*
 * Runs node agents end to end in ordered steps that share static state. Step 1 registers agent1,
 * which writes its key to config and saves its node uuid. Step 2 starts the agent program on a
 * thread against an embedded D-Bus daemon and waits for it to attach. Step 3 runs a network on it
 * through stops, restarts and a second attach. Step 4 refuses the login in ON_PREM, then renames
 * and deauthorizes the agent with signed requests. start() and stop() set up and restore the
 * server, home directory, bus, properties and root logging. waitFor() polls, withEdition() swaps
 * the licensing bean and exchange() runs the OAuth device flow.
 */
package com.elvevik.plugins.nodal.vpnserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.tenant.FeatureEnablementService.Edition;
import com.elvevik.nodal.agent.lib.AuthorizationHelper;
import com.elvevik.nodal.agent.lib.Configuration;
import com.elvevik.nodal.agent.lib.NodalAgentStatus;
import com.elvevik.nodal.agent.service.NodalService;
import com.elvevik.nodal.core.remote.node.RemotePlatformService;
import com.elvevik.oauth.client.PromptingCertManager;
import com.elvevik.platform.Platform;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;
import com.fasterxml.jackson.databind.JsonNode;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.jini.config.INISet.Scope;

import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Logger;

import org.freedesktop.dbus.bin.EmbeddedDBusDaemon;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.interfaces.DBus;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultSingletonBeanRegistry;
import org.springframework.util.ReflectionUtils;

import picocli.CommandLine;

/**
 * Node agents end to end (HYBRID): the agent library registers an agent, the agent program (on dbus-java's
 * embedded bus) connects to the server's agent SSH interface and forwards its bus, and networks run on it.
 * The steps build on each other, so they run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NodeAgentsTest extends TestServer {

	/**
	 * Saved when the class loads so stop() can restore user.home and the root logger's handlers.
	 */
	private static final String HOME_WAS = System.getProperty("user.home");
	private static final java.util.logging.Handler[] ROOT_HANDLERS = Logger.getLogger("").getHandlers();

	/**
	 * Temporary home for the agent's configuration, log file and bus socket.
	 */
	@TempDir
	static Path home;

	static EmbeddedDBusDaemon daemon;
	static String bus;
	static DBusConnection client;
	static NodalService agent;
	static Thread agentThread;
	static Configuration config;
	static String uuid;
	/**
	 * A UDP port that was free when start() ran; the agent's VPN uses it and the wizard and client
	 * config show it.
	 */
	static int vpnPort;

	@Override
	@BeforeAll
	void start() throws Exception {
		// Set before the server starts, so its agent SSH interface listens on loopback.
		System.setProperty("platform.sshBindAddress", "127.0.0.1");
		start("HYBRID");
		// From here on the agent library and program use the temporary directory as their home.
		System.setProperty("user.home", home.toString());
		bus = "unix:path=" + home.resolve("bus.sock");
		// listen=true makes the daemon serve the socket; startup waits up to 10 seconds.
		daemon = new EmbeddedDBusDaemon(bus + ",listen=true");
		daemon.startInBackgroundAndWait(10000);
		// A private connection of the test's own, used to reach the agent's objects and list bus
		// names; stop() closes it.
		client = DBusConnectionBuilder.forAddress(bus).withShared(false).build();
		// Binding port 0 picks a free port, and closing the socket leaves it for the agent.
		try (var udp = new DatagramSocket(0)) {
			vpnPort = udp.getLocalPort();
		}
		config = new Configuration(Scope.USER);
		// Short reconnect delay, so reattaching after stops and refused logins happens within
		// waitFor's polling.
		config.agent().put("reconnect-ms", "500");
		config.agent().put("external-ip-address", "198.51.100.7");
		config.vpn().put("ports", String.valueOf(vpnPort));
	}

	@Override
	@AfterAll
	void stop() throws Exception {
		// The agent is stopped before the bus it uses is closed, then the server.
		stopAgent();
		client.close();
		daemon.close();
		platform.close();
		System.setProperty("user.home", HOME_WAS);
		System.clearProperty("platform.sshBindAddress");
		System.setProperty("nodal.preferredMode", "ON_PREM");
		var root = Logger.getLogger("");
		// Replaces whatever handlers the root logger has now with the ones saved at load time.
		Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
		Arrays.stream(ROOT_HANDLERS).forEach(root::addHandler);
	}

	@Test
	@Order(1)
	void theLibraryRegistersTheAgentAndTheEditionLimitsASecond() throws Exception {
		// Device authorization for agent1. The cert manager never accepts or prompts and runs
		// toolkit work on the calling thread. The prompt is answered by the admin approving the
		// user code.
		new AuthorizationHelper.Builder().withConfiguration(config.document()).withTenantUrl(url()).withName("agent1")
				.withCertManager(new PromptingCertManager(null, true) {
					public void accept(String k) {}
					public boolean isAccepted(String k) { return false; }
					public void reject(String k) {}
					public void save(String k) {}
					public boolean promptForCertificate(PromptType t, String a, String b, String c, String d, String e) { return false; }
					protected boolean isToolkitThread() { return true; }
					protected void runOnToolkitThread(Runnable r) { r.run(); }
				}).onPrompt(code -> approve(code.user_code())).build().authorizeAndRegister();
		// The fully qualified name is name@user#tenant, read back from a fresh USER-scope
		// configuration.
		assertEquals("agent1@admin#system", new Configuration(Scope.USER).fqn());
		assertEquals(url(), config.cloud().get("url"));
		assertTrue(config.agent().get("private-key").contains("PRIVATE KEY"));
		// The first node's uuid is kept for the wizard and port test in step 3.
		uuid = JSON.readTree(get("/app/api/nodes", ADMIN).body()).path("resources").path(0).path("uuid").asText();

		// A second key exchange under the platform's edition is refused with the licence error.
		var second = "name=agent2&saslUid=0&pubkey=key";
		var refused = exchange(second);
		assertEquals(400, refused.statusCode());
		assertEquals("{\"error\":\"license\",\"error_description\":\"This edition allows one node agent only.\"}", refused.body());
		// The same exchange under PROFESSIONAL succeeds; the reply gives SSH port 5022 and the
		// user.
		var professional = withEdition(Edition.PROFESSIONAL, () -> JSON.readTree(exchange(second).body()));
		assertEquals(5022, professional.path("port").asInt());
		assertEquals("admin", professional.path("username").asText());
		var agents = JSON.readTree(get("/app/api/nodes", ADMIN).body()).path("resources");
		assertEquals("agent2", agents.path(1).path("name").asText());
		// Deletes the second agent so only agent1 remains for the later steps.
		send(HttpClient.newHttpClient(), asAdmin(request("/app/api/objects/vpnNodeAgents/" + agents.path(1).path("uuid").asText()).DELETE()));
	}

	/* With an agent */
	@Test
	@Order(2)
	void theAgentLoadsTheNodesConnectsAndIsAttached() throws Exception {
		startAgent();
		// agent1 must be online and ok from 127.0.0.1.
		waitFor(() -> get("/app/api/nodes", ADMIN).body().contains("\"name\":\"agent1\",\"remoteAddress\":\"127.0.0.1\",\"online\":true,\"ok\":true"));
		assertTrue(LOG.contains("Event vpnNodeAgentAttached agent1"));
		// Cluster info is read without credentials; its first node offers vpn-sshd.
		var node = JSON.readTree(get("/app/api/cluster-info", null).body()).path("resource").path("nodes").path(0);
		assertEquals("vpn-sshd", node.path("services").path(0).path("service").asText());
		// The agent's status object on the bus reports one cluster connection to that node on port
		// 5022 once its callback is active.
		var status = client.getRemoteObject(NodalAgentStatus.BUS_NAME, "/", NodalAgentStatus.class);
		waitFor(status::isCallbackActive);
		var connections = status.getClusterConnections();
		assertEquals(1, connections.length);
		assertEquals(node.path("uuid").asText(), connections[0].getServerId());
		assertEquals(5022, connections[0].getPort());
		// The agents page refreshes every 10 seconds and marks the attached agent in green.
		assertContains(send(admin, request("/app/ui/search/vpnNodeAgents")).body(), "<meta http-equiv=\"refresh\" content=\"10\">",
				"fa-circle-nodes text-success", "<span>agent1</span>", "<span>127.0.0.1</span>");
		/* The LAN page's node selector shows the attached agent's interfaces. */
		assertContains(form(admin, "/app/ui/lan", "node=agent1").body(), "<option value=\"agent1\" selected>agent1</option>",
				"<p id=\"nodeInactiveWarning\" class=\"d-none", "<tr id=\"lanItem\" data-iface=");
		// Puts the LAN form back on this host.
		form(admin, "/app/ui/lan", "node=local");
	}

	/* With a node, and the reattach after a disconnect */
	@Test
	@Order(3)
	void aNetworkOnTheAgentIsTestedStartedAndFollowsTheAgent() throws Exception {
		var wizard = "/app/ui/wizards/networkWizard";
		send(admin, request(wizard + "?reset"));
		form(admin, wizard, "step=0");
		// In HYBRID the wizard has a node step, where the agent is chosen by its node uuid.
		form(admin, wizard, "step=1&nodeAgent=" + uuid);
		form(admin, wizard, "step=2&name=edge&poolType=CIDR&cidr=10.80.0.0/24");
		// The external step offers the agent's configured port as a one-port range and its
		// configured external address.
		assertContains(form(admin, wizard, "step=3&externalAddress=&externalPort=").body(), "data-port=\"" + vpnPort + "-" + vpnPort + "\"",
				"data-address=\"198.51.100.7\"");
		// Step 4 holds back until a port test has succeeded.
		assertContains(form(admin, wizard, "step=4").body(), "Run the port test until it succeeds before going on.");
		// Clears earlier port test state for the agent.
		send(admin, request("/app/api/port-test-reset/" + uuid));
		/* Nothing may be sent to the first address, so the test goes on to the next. */
		send(admin, request("/app/api/port-test/" + uuid + "/" + vpnPort + "-" + vpnPort + "/255.255.255.255,127.0.0.1"));
		// Polls the test's state until it reports SUCCESS.
		waitFor(() -> send(admin, request("/app/api/port-test/" + uuid)).body().contains("\"state\":\"SUCCESS\""));
		form(admin, wizard, "step=4");
		assertContains(form(admin, wizard, "step=5").body(), "Network created");
		waitFor(() -> LOG.contains("Event networkStarted edge"));
		// The network's adapter runs on the agent, not on this host.
		assertTrue(Arrays.asList(remote().adapters()).contains("edge"));
		assertFalse(os().adapterExists("edge"));

		var network = JSON.readTree(get("/app/api/objects/networks", ADMIN).body()).path("resources").path(0).path("uuid").asText();
		// A client of the network with basic auth, so USER can fetch its WireGuard config.
		post("/app/api/objects/wireguardClient", "{\"name\":\"edge-wg\",\"network\":{\"uuid\":\"" + network
				+ "\"},\"allowHTTPBasicAuthentication\":true,\"roles\":[\"everyone\"]}");
		// The config's endpoint is the agent's external address and port.
		assertContains(get("/get-vpn/edge-wg/user.wg.conf", USER).body(), "Endpoint = 198.51.100.7:" + vpnPort);

		// Stopping the agent stops the network and detaches it; starting it again restarts the
		// network, which is start number 2.
		stopAgent();
		waitFor(() -> LOG.contains("Event networkStopped edge"));
		assertTrue(LOG.contains("Event vpnNodeAgentDetached agent1"));
		assertContains(get("/app/api/nodes", ADMIN).body(), "\"online\":false");
		startAgent();
		waitFor(() -> LOG.stream().filter("Event networkStarted edge"::equals).count() == 2);
		assertTrue(Arrays.asList(remote().adapters()).contains("edge"));

		/* A new connection of the agent attaches before its old one is detached: the old one's detach leaves it attached. */
		var names = busNames();
		// Runs Reconnect inside the plug-in; the bus name that appears afterwards is the new
		// attach's connection.
		inPlugin(Reconnect.class, bus);
		var attached = busNames().stream().filter(name -> !names.contains(name)).toList();
		assertEquals(1, attached.size());
		stopAgent();
		// The first disconnect was at the stop above, so 2 is this stop's; the agent stays online
		// through the newer attach.
		waitFor(() -> LOG.stream().filter("Node agent disconnected agent1"::equals).count() == 2);
		assertContains(get("/app/api/nodes", ADMIN).body(), "\"online\":true");
		startAgent();
		waitFor(() -> get("/app/api/nodes", ADMIN).body().contains("\"online\":true,\"ok\":true"));
		/* The server's bus connection of the client that the agent's next attach replaced is closed. */
		waitFor(() -> !busNames().contains(attached.get(0)));
	}

	/* ON_PREM refuses the agent's login */
	@Test
	@Order(4)
	void signedRenameAndDeauthorizeAndNoLoginInOnPrem() throws Exception {
		// In ON_PREM the restarted agent's SSH login is refused and it shows offline.
		System.setProperty("nodal.preferredMode", "ON_PREM");
		try {
			stopAgent();
			startAgent();
			waitFor(() -> LOG.contains("Failed to check VPN node agent public keys. VPN mode ON_PREM prevents use of the SSH interface."));
			assertContains(get("/app/api/nodes", ADMIN).body(), "\"online\":false");
		} finally {
			System.setProperty("nodal.preferredMode", "HYBRID");
		}
		// Back in HYBRID the agent's reconnects bring it online again.
		waitFor(() -> get("/app/api/nodes", ADMIN).body().contains("\"online\":true"));

		var data = "rename".getBytes(StandardCharsets.UTF_8);
		var payload = Base64.getEncoder().encodeToString(data);
		// The agent's private key from its config, with an empty passphrase; wrong is a valid
		// signature over different data.
		var key = SshKeyUtils.getPrivateKey(config.agent().get("private-key"), "").getPrivateKey();
		var signature = Base64.getEncoder().encodeToString(key.sign(data));
		var wrong = Base64.getEncoder().encodeToString(key.sign("other".getBytes(StandardCharsets.UTF_8)));
		var rename = "name=agent1&newName=agent9&payload=" + enc(payload) + "&sig=";
		// A signature that does not match the payload gets 404.
		assertEquals(404, form(HttpClient.newHttpClient(), "/nodal-agent/rename", rename + enc(wrong)).statusCode());
		// The correct signature renames agent1 to agent9, and it stays online.
		assertEquals(200, form(HttpClient.newHttpClient(), "/nodal-agent/rename", rename + enc(signature)).statusCode());
		assertContains(get("/app/api/nodes", ADMIN).body(), "\"name\":\"agent9\"", "\"online\":true");

		var deauthorize = "name=agent9&payload=" + enc(payload) + "&sig=";
		assertEquals(404, form(HttpClient.newHttpClient(), "/nodal-agent/deauthorize", deauthorize + enc(wrong)).statusCode());
		// Deauthorizing removes the node, so the list is empty and a detach is logged.
		assertEquals(200, form(HttpClient.newHttpClient(), "/nodal-agent/deauthorize", deauthorize + enc(signature)).statusCode());
		assertEquals("{\"resources\":[],\"success\":true}", get("/app/api/nodes", ADMIN).body());
		assertTrue(LOG.contains("Event vpnNodeAgentDetached agent9"));
	}

	/** Inside the plug-in: the attached agent attaches again over the bus, on a new connection that stands for its present one. */
	public static class Reconnect implements Function<String, Void> {

		@Autowired
		private VPNNodeAgentService agents;

		@Override
		public Void apply(String bus) {
			// The proxy passes every call on to the present connection, so the new attach gets a
			// different object that acts like it.
			var agent = agents.getNodeAgentByName("agent1");
			var present = agents.getAttachedNodeAgent(agent).get().getConnection();
			agents.attachToNodeAgent(bus, agent, (SshConnection) Proxy.newProxyInstance(SshConnection.class.getClassLoader(),
					new Class<?>[] { SshConnection.class }, (proxy, method, args) -> method.invoke(present, args)));
			return null;
		}
	}

	private static void startAgent() throws Exception {
		// A new program instance each time; picocli runs it on its own thread with the bus
		// address, a log file, USER scope, no updates and the temporary home.
		agent = new NodalService();
		agentThread = new Thread(() -> new CommandLine(agent).execute("--dbus-address", bus, "-F", home.resolve("agent.log").toString(),
				"--scope", "USER", "--no-updates", "-D", "user.home=" + home));
		agentThread.start();
	}

	private static void stopAgent() throws Exception {
		// Does nothing when no agent runs, as when stop() follows step 4 or a failed step.
		if (agent == null)
			return;
		agent.stop();
		// Waits up to 10 seconds for the program's thread to end.
		agentThread.join(10000);
		/* The program's bus connection holds the bus name until it is closed. */
		var conn = ReflectionUtils.findField(NodalService.class, "conn");
		// conn is a private field of NodalService, so it is read through reflection.
		ReflectionUtils.makeAccessible(conn);
		((DBusConnection) conn.get(agent)).close();
		agent = null;
	}

	private static List<String> busNames() throws Exception {
		// ListNames returns every name on the bus daemon, for connections and services alike.
		return Arrays.asList(client.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus.class).ListNames());
	}

	private static RemotePlatformService remote() throws Exception {
		// The agent's platform service, reached by the agent's bus name and the service's object
		// path.
		return client.getRemoteObject(NodalAgentStatus.BUS_NAME, RemotePlatformService.OBJECT_PATH, RemotePlatformService.class);
	}

	private static String url() {
		return "http://localhost:" + platform.port();
	}

	private static String enc(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** The administrator approves the user code in a browser session. */
	private static void approve(String userCode) {
		try {
			// Approval is expected to answer with a 302 redirect.
			assertEquals(302, form(admin, "/app/ui/oauth2-device", "user_code=" + userCode).statusCode());
		} catch (Exception e) {
			// Called from the onPrompt callback, where checked exceptions cannot be thrown.
			throw new IllegalStateException(e);
		}
	}

	/** /nodal-agent/exchange-keys with a bearer token of the exchangeVPNKeys scope. */
	private static java.net.http.HttpResponse<String> exchange(String body) throws Exception {
		var program = HttpClient.newHttpClient();
		// Asks for a device code with the exchangeVPNKeys scope and approves it as admin. It then
		// swaps the device code for an access token and posts the body with that token.
		JsonNode code = JSON.readTree(form(program, "/oauth2/device", "scope=exchangeVPNKeys").body());
		approve(code.path("user_code").asText());
		var token = JSON.readTree(form(program, "/oauth2/token", "grant_type=urn:ietf:params:oauth:grant-type:device_code&device_code="
				+ code.path("device_code").asText()).body()).path("access_token").asText();
		return send(program, request("/nodal-agent/exchange-keys").header("Authorization", "Bearer " + token)
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)));
	}

	/** Runs the call with the licensing bean answering the edition, by test code only (the platform's is FREE). */
	private static <T> T withEdition(Edition edition, Callable<T> call) throws Exception {
		// Swaps the bean straight in the registry's singleton map, so the beans that look up
		// licensing see the chosen edition.
		var factory = Platform.context().getBeanFactory();
		var field = ReflectionUtils.findField(DefaultSingletonBeanRegistry.class, "singletonObjects");
		ReflectionUtils.makeAccessible(field);
		@SuppressWarnings("unchecked")
		var singletons = (Map<String, Object>) field.get(factory);
		var own = singletons.get("licensing");
		// licence() gives a licensing bean for the edition; the finally block puts the platform's
		// own bean back even when the call fails.
		singletons.put("licensing", licence(edition));
		try {
			return call.call();
		} finally {
			singletons.put("licensing", own);
		}
	}

	/** Polls the condition until it holds, for up to two minutes: on a busy machine the agent takes a while to attach. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Checks every 250 ms; the final assert evaluates the condition again, so a timeout fails
		// the test.
		for (var end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120); !condition.call() && System.nanoTime() < end;)
			Thread.sleep(250);
		assertTrue(condition.call());
	}
}
