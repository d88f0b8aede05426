/*
 * Starts the real agent once for the whole class. An embedded D-Bus daemon listens on a Unix
 * socket in a temporary home, and a small HTTP server plays the what's-my-ip service and the
 * cluster-info API. NodalService then runs from its command line on its own thread. The tests
 * share that one running service, reaching it through a NodalAgentStatus proxy and by rewriting
 * agent.ini, and the test that stops it is ordered last. Setup waits until the unregistered agent
 * reports that it is not yet authorized.
 */
package com.elvevik.nodal.agent.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.nodal.agent.lib.NodalAgentStatus;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.freedesktop.dbus.bin.EmbeddedDBusDaemon;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.exceptions.DBusExecutionException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/**
 * The agent as it runs: NodalService started from its command line on dbus-java's embedded
 * daemon, its NodalAgentStatusImpl used through a D-Bus proxy, agent.ini edited from outside.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NodalServiceTest {

	/**
	 * This field is static, so one agent and its files last for the whole class; JUnit sets it
	 * before the BeforeAll method runs.
	 */
	@TempDir
	static Path home;

	/**
	 * Kept so stop can restore user.home, which the agent's -D option changes for the whole JVM.
	 */
	static final String HOME_WAS = System.getProperty("user.home");
	/**
	 * Counts requests to /ip, so a test can show that a second lookup was answered from cache.
	 */
	static final AtomicInteger ipHits = new AtomicInteger();
	/**
	 * Holds the body the /ip handler returns; null makes it answer 500 with no body.
	 */
	static final AtomicReference<String> ipAnswer = new AtomicReference<>();
	/**
	 * Holds the JSON the cluster-info handler returns, set by the tests that give the agent a node
	 * list.
	 */
	static final AtomicReference<String> nodesAnswer = new AtomicReference<>();

	static EmbeddedDBusDaemon daemon;
	static HttpServer web;
	static NodalService service;
	static Thread agent;
	static DBusConnection client;
	static NodalAgentStatus status;
	static Path ini;
	static Path log;
	/**
	 * Two UDP ports that were free at setup, written to agent.ini as the vpn ports for the
	 * port-test and reservation tests.
	 */
	static int port1, port2;

	@BeforeAll
	static void start() throws Exception {
		web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		web.createContext("/ip", ex -> {
			ipHits.incrementAndGet();
			var body = ipAnswer.get();
			// A length of -1 tells HttpExchange that no body follows.
			ex.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length());
			if (body != null)
				ex.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
			ex.close();
		});
		web.createContext("/app/api/cluster-info", ex -> {
			var body = nodesAnswer.get().getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		web.start();
		// Binding port 0 and then closing both sockets yields two ports that were free a moment
		// ago.
		try (var s1 = new DatagramSocket(0); var s2 = new DatagramSocket(0)) {
			port1 = s1.getLocalPort();
			port2 = s2.getLocalPort();
		}
		ini = home.resolve(".config/nodal-agent/agent.ini");
		Files.createDirectories(ini.getParent());
		// Writes the starting agent.ini: a short reconnect interval, a stored automatic external
		// address, a what's-my-ip URL on the test server, and the two UDP ports. There is no cloud
		// section, so the agent starts unregistered.
		Files.writeString(ini, "[agent]\nreconnect-ms = 300\nauto-external-ip-address = 192.0.2.9\n"
				+ "whats-my-ip-url = http://127.0.0.1:" + web.getAddress().getPort() + "/ip\n[vpn]\nports = " + port1 + ","
				+ port2 + "\n");
		log = home.resolve("agent.log");

		var address = "unix:path=" + home.resolve("bus.sock");
		// listen=true makes the daemon accept connections on the socket, and the next call blocks
		// for up to 10 seconds until the daemon is up.
		daemon = new EmbeddedDBusDaemon(address + ",listen=true");
		daemon.startInBackgroundAndWait(10000);

		service = new NodalService();
		// execute blocks until the service stops, so the agent runs on its own thread. -D splits
		// name from value at the first equals sign, so nodal.test.split keeps a=b, and a bare name
		// sets true.
		agent = new Thread(() -> new CommandLine(service).execute("--dbus-address", address, "-F", log.toString(),
				"--scope", "USER", "-D", "user.home=" + home, "-D", "nodal.test.split=a=b", "-D", "nodal.test.flag"));
		agent.start();

		// withShared(false) gives the test its own connection, which stop closes.
		client = DBusConnectionBuilder.forAddress(address).withShared(false).build();
		status = client.getRemoteObject(NodalAgentStatus.BUS_NAME, "/", NodalAgentStatus.class);
		// Proxy calls fail until the agent holds its bus name, so errors count as not ready. The
		// wait ends once the agent reports that it is not yet authorized.
		waitFor(() -> {
			try {
				return status.getLastError().contains("not yet authorized");
			} catch (RuntimeException e) {
				return false;
			}
		});
	}

	@AfterAll
	static void stop() throws Exception {
		// Stops the service so its thread can return. Then it closes the service's bus connection,
		// the client, the daemon and the web server, and restores user.home.
		service.stop();
		agent.join(10000);
		service.conn.close();
		client.close();
		daemon.close();
		web.stop(0);
		System.setProperty("user.home", HOME_WAS);
	}

	/**
	 * Polls up to 100 times, 100 ms apart (about 10 seconds), then checks once more so that a
	 * timeout fails the test.
	 */
	static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.get(); i++)
			Thread.sleep(100);
		assertTrue(condition.get());
	}

	@Test
	void startsFromCommandLineWithOptionsLogAndBusName() throws Exception {
		// Checks that the service thread is still running, both -D forms took effect, and the log
		// given with -F holds the version line and the waiting-for-configuration message.
		assertTrue(agent.isAlive());
		assertEquals("a=b", System.getProperty("nodal.test.split"));
		assertEquals("true", System.getProperty("nodal.test.flag"));
		var text = Files.readString(log);
		assertTrue(text.contains("Agent Version: "));
		assertTrue(text.contains("Configuration problem, waiting for user intervention to correct."));

		var out = new StringWriter();
		// -V and -h both exit with code 0; -V prints the version as getAppVersion gives it, and -h
		// prints usage that lists --dbus-address.
		assertEquals(0, new CommandLine(new NodalService()).setOut(new PrintWriter(out)).execute("-V"));
		assertEquals(NodalService.getAppVersion(), out.toString().trim());
		out.getBuffer().setLength(0);
		assertEquals(0, new CommandLine(new NodalService()).setOut(new PrintWriter(out)).execute("-h"));
		assertTrue(out.toString().contains("--dbus-address"));
	}

	@Test
	void statusPropertiesOnTheBus() {
		// Without a registration, the last error is the not-authorized message, and its trace
		// starts with IllegalArgumentException's class name.
		assertTrue(status.getLastError().startsWith("You are not yet authorized"));
		assertTrue(status.getLastErrorTrace().startsWith(IllegalArgumentException.class.getName()));
		assertFalse(status.isCallbackActive());
		// The client identifier is the D-Bus machine id, and the retry interval matches
		// reconnect-ms from agent.ini.
		assertEquals(client.getMachineId(), status.getClientIdentifier());
		assertFalse(status.getTimeZone().isEmpty());
		assertFalse(status.getLocale().isEmpty());
		assertEquals(service.config.agent().getLong("reconnect-ms"), status.getServerConnectionRetryInterval());
		assertTrue(status.getRemainingTimeBeforeNextServerConnectionAttempt() >= 0);
		assertEquals(1, status.getAPIVersion());
		assertEquals(0, status.getClusterConnections().length);
		// The agent's system properties show the user.home given with -D, and its environment
		// matches this JVM's PATH.
		assertEquals(home.toString(), status.getSystemProperties().get("user.home"));
		assertEquals(System.getenv("PATH"), status.getEnvironment().get("PATH"));
		assertFalse(status.getLocalHostname().isEmpty());
		assertEquals(NodalService.getAppVersion(), status.getVersion());
		assertFalse(status.isPortTestRunning());
	}

	/* a reply, one test at a time, and a receive timeout that ends the test */
	@Test
	void portTestOverTheBus() throws Exception {
		// Only one port test runs at a time, so a second start throws across the bus.
		status.startPortTest(port1);
		assertTrue(status.isPortTestRunning());
		assertThrows(DBusExecutionException.class, () -> status.startPortTest(port2));
		try (var udp = new DatagramSocket()) {
			udp.send(new DatagramPacket("hello".getBytes(), 5, InetAddress.getLoopbackAddress(), port1));
			assertEquals("127.0.0.1:" + udp.getLocalPort() + "=hello", status.awaitTestReply());
		}
		status.stopPortTest();
		assertFalse(status.isPortTestRunning());
		// Once the test has stopped, waiting for a reply throws.
		assertThrows(DBusExecutionException.class, () -> status.awaitTestReply());

		status.startPortTest(port1);
		// Reaches the PortTest's private socket by reflection and cuts its receive timeout to 200
		// ms. The wait then fails with a message containing "timed out", and the test ends by
		// itself.
		var socket = PortTest.class.getDeclaredField("socket");
		socket.setAccessible(true);
		((DatagramSocket) socket.get(service.portTest)).setSoTimeout(200);
		var e = assertThrows(DBusExecutionException.class, () -> status.awaitTestReply());
		assertTrue(e.getMessage().contains("timed out"));
		assertFalse(status.isPortTestRunning());
	}

	/* ports from vpn.ports; a release cancels the reservation's expiry */
	@Test
	void portReservationOverTheBus() throws Exception {
		// nextFreePort only looks, while reservePort takes the port. So the next call gives port2,
		// and once both ports are taken, a further reservation fails.
		assertEquals(port1, status.nextFreePort());
		assertEquals(port1, status.reservePort());
		assertEquals(port2, status.nextFreePort());
		assertEquals(port2, status.reservePort());
		assertThrows(DBusExecutionException.class, () -> status.reservePort());
		// Releasing both ports makes port1 the next free port again.
		status.releasePort(port1);
		status.releasePort(port2);
		assertEquals(port1, status.nextFreePort());

		// A second NodalAgentStatusImpl over the same service. Its private reserveTasks map holds
		// each reservation's expiry task, and a release cancels that task.
		var impl = new NodalAgentStatusImpl(service);
		var reserved = impl.reservePort();
		var tasks = NodalAgentStatusImpl.class.getDeclaredField("reserveTasks");
		tasks.setAccessible(true);
		var expiry = (Future<?>) ((Map<?, ?>) tasks.get(impl)).get(reserved);
		assertFalse(expiry.isDone());
		impl.releasePort(reserved);
		assertTrue(expiry.isCancelled());
	}

	/* last stored address while the service fails, then the service's answer, cached; configured first */
	@Test
	void externalAddresses() throws Exception {
		assertArrayEquals(new String[] { "192.0.2.9" }, status.getExternalAddresses());
		ipAnswer.set("{\"ip\":\"203.0.113.7\"}");
		assertArrayEquals(new String[] { "203.0.113.7" }, status.getExternalAddresses());
		// The answer changes but no new request arrives, which shows the first lookup is cached
		// and written back to auto-external-ip-address.
		var hits = ipHits.get();
		ipAnswer.set("{\"ip\":\"203.0.113.8\"}");
		assertArrayEquals(new String[] { "203.0.113.7" }, status.getExternalAddresses());
		assertEquals(hits, ipHits.get());
		assertEquals("203.0.113.7", service.config.agent().get("auto-external-ip-address"));

		// Once the agent reloads the file, an explicit external-ip-address in agent.ini comes
		// first.
		Files.writeString(ini, Files.readString(ini).replace("[agent]\n", "[agent]\nexternal-ip-address = 198.51.100.1\n"));
		waitFor(() -> status.getExternalAddresses()[0].equals("198.51.100.1"));
	}

	/* the node list follows [cloud] url, and its listeners hear of the nodes removed with it */
	@Test
	void nodeListFollowsTheCloudUrl() throws Exception {
		// Adding a cloud url makes the agent fetch cluster-info and list one node. Restoring the
		// file removes that node, and the listener must hear of the removal too.
		nodesAnswer.set(clusterInfo(22, "key"));
		var changes = new AtomicInteger();
		ClusterNodeList.Listener listener = changes::incrementAndGet;
		service.clusterNodes.addListener(listener);
		try {
			var was = Files.readString(ini);
			Files.writeString(ini, was + "[cloud]\nurl = http://127.0.0.1:" + web.getAddress().getPort() + "\n");
			waitFor(() -> status.getClusterConnections().length == 1);
			var added = changes.get();
			Files.writeString(ini, was);
			waitFor(() -> status.getClusterConnections().length == 0);
			waitFor(() -> changes.get() > added);
		} finally {
			service.clusterNodes.removeListener(listener);
		}
	}

	/* stop() ends the agent while its cluster connection is still being made; it stops the agent, so it runs last */
	@Test
	@Order(Integer.MAX_VALUE)
	void stopEndsTheAgentWhileConnecting() throws Exception {
		// This server socket accepts the agent's TCP connection and then never answers, so the
		// agent is still connecting when stop is called.
		try (var node = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			node.setSoTimeout(10000);
			// One ed25519 pair serves as both the node's advertised key and the agent's private
			// key. With a username and a cloud url also set, the agent starts connecting to the
			// node.
			var pair = SshKeyPairGenerator.generateKeyPair("ed25519");
			nodesAnswer.set(clusterInfo(node.getLocalPort(), SshKeyUtils.getFormattedKey(pair.getPublicKey(), "").trim()));
			service.config.agent().put("private-key", SshKeyUtils.getFormattedKey(pair, ""));
			service.config.cloud().put("username", "user");
			service.config.cloud().put("url", "http://127.0.0.1:" + web.getAddress().getPort());
			try (var silent = node.accept()) {
				// stop must end the agent thread within five seconds, even while its connection
				// waits on the silent node.
				service.stop();
				agent.join(5000);
				assertFalse(agent.isAlive());
			}
		}
	}

	static String clusterInfo(int port, String publicKey) {
		return "{\"resource\":{\"nodes\":[{\"uuid\":\"node1\",\"hostname\":\"127.0.0.1\",\"services\":[{\"service\":\"vpn-sshd\",\"port\":"
				+ port + ",\"publicKey\":\"" + publicKey + "\"}]}]}}";
	}

	@Test
	void updateServiceReportsItsMode() throws Exception {
		var text = Files.readString(log);
		// At startup the update service logs its mode, and says so when no update server is
		// configured.
		assertTrue(text.contains("Updates: Automatic"));
		assertTrue(text.contains("No update server is configured"));
	}

	@Test
	void configurationEditsTakeEffect() throws Exception {
		var was = status.getServerConnectionRetryInterval();
		// Raises reconnect-ms by one in the file. The agent must pick up the edit while running,
		// report the new value over the bus and log the changed key.
		Files.writeString(ini, Files.readString(ini).replace("reconnect-ms = " + was, "reconnect-ms = " + (was + 1)));
		waitFor(() -> status.getServerConnectionRetryInterval() == was + 1);
		waitFor(() -> {
			try {
				return Files.readString(log).contains("Configuration update: reconnect-ms");
			} catch (Exception e) {
				return false;
			}
		});
		assertNotEquals(was, service.getReconnectIntervalMs());
	}
}
