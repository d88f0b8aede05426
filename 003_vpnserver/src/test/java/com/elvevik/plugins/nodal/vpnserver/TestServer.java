package com.elvevik.plugins.nodal.vpnserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.tenant.FeatureEnablementService.Edition;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.nodal.core.lib.VpnAdapter;
import com.elvevik.nodal.core.os.InMemoryPlatformService;
import com.elvevik.platform.Platform;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * The platform stand-in's start with this plug-in, used over HTTP the way its users do, and the log it writes. A test class
 * that extends it runs against one started in ON_PREM mode on its own data, with the administrator and the user logged in
 * in a browser each; one that needs another start overrides start and stop (so its instance lives for all its tests).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class TestServer {

	static final String ADMIN = "admin:secret";
	static final String USER = "user:pass";
	static final List<String> LOG = new CopyOnWriteArrayList<>();
	static final ObjectMapper JSON = new ObjectMapper();
	private static final Logger PLUGIN_LOG = Logger.getLogger("com.elvevik");

	@TempDir
	static Path data;

	static Platform platform;
	static HttpClient admin;
	static HttpClient user;

	static {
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
	}

	@BeforeAll
	void start() throws Exception {
		start("ON_PREM");
	}

	@AfterAll
	void stop() throws Exception {
		platform.close();
	}

	/** The plug-in's path holds these test classes too, so that inPlugin finds them. */
	static void start(String mode) throws Exception {
		System.setProperty("platform.data", data.toString());
		System.setProperty("platform.httpPort", "0");
		System.setProperty("platform.users", ADMIN + ":admin," + USER);
		System.setProperty("nodal.preferredMode", mode);
		platform = Platform.start(List.of(Path.of(VPNPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				Path.of(TestServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
		admin = browser();
		logIn(admin, "admin", "secret");
		user = browser();
		logIn(user, "user", "pass");
	}

	/** Runs a test's part inside the plug-in: its class as the plug-in's class loader has it, made as an autowired bean. */
	@SuppressWarnings("unchecked")
	static <T, R> R inPlugin(Class<? extends Function<T, R>> type, T argument) throws Exception {
		var context = Platform.context();
		return ((Function<T, R>) context.getAutowireCapableBeanFactory().createBean(context.getClassLoader().loadClass(type.getName())))
				.apply(argument);
	}

	/** Waits a little for the message to be logged the given number of times. */
	static void awaitLog(String message, int times) throws InterruptedException {
		for (var i = 0; i < 50 && LOG.stream().filter(message::equals).count() < times; i++)
			Thread.sleep(100);
		assertEquals(times, LOG.stream().filter(message::equals).count(), message);
	}

	static HttpClient browser() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create("http://localhost:" + platform.port() + path));
	}

	static HttpResponse<String> logIn(HttpClient browser, String username, String password) throws Exception {
		return form(browser, "/app/ui/login", "username=" + username + "&password=" + password);
	}

	static HttpResponse<String> form(HttpClient browser, String path, String body) throws Exception {
		return send(browser, request(path).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)));
	}

	static HttpResponse<String> get(String path, String credentials) throws Exception {
		var request = request(path);
		if (credentials != null)
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		return send(HttpClient.newHttpClient(), request);
	}

	static HttpResponse<String> post(String path, String json) throws Exception {
		return send(HttpClient.newHttpClient(), asAdmin(request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json))));
	}

	static HttpRequest.Builder asAdmin(HttpRequest.Builder request) {
		return request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(ADMIN.getBytes(StandardCharsets.UTF_8)));
	}

	static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static String location(HttpResponse<String> response) {
		assertEquals(302, response.statusCode(), response.body());
		return response.headers().firstValue("Location").orElseThrow();
	}

	static void assertContains(String text, String... parts) {
		for (var part : parts)
			assertTrue(text.contains(part), part + " in " + text);
	}

	/** A licence of another edition with every feature enabled, made by test code only (the platform's is FREE). */
	static FeatureEnablementService licence(Edition edition) {
		return new FeatureEnablementService() {
			public Edition edition() {
				return edition;
			}

			public boolean isEvaluation() {
				return false;
			}

			public boolean isEnabled(String feature) {
				return true;
			}
		};
	}

	static InMemoryPlatformService os() {
		return (InMemoryPlatformService) Platform.context().getBean(PlatformService.class);
	}

	static VpnAdapter adapter(String iface) {
		return os().adapters().stream().filter(a -> a.information().interfaceName().equals(iface)).findFirst().orElseThrow();
	}

	/** The objects of the type, as the administrator lists them. */
	static List<JsonNode> objects(String type) throws Exception {
		var list = new ArrayList<JsonNode>();
		JSON.readTree(get("/app/api/objects/" + type, ADMIN).body()).path("resources").forEach(list::add);
		return list;
	}

	/** The object of the type whose field has the value. */
	static JsonNode object(String type, String field, String value) throws Exception {
		return objects(type).stream().filter(o -> o.path(field).asText().equals(value)).findFirst().orElseThrow();
	}

	/** A network saved with the fields, not waited for. */
	static JsonNode create(String name, String fields) throws Exception {
		var created = post("/app/api/objects/networks", "{\"name\":\"" + name + "\"," + fields + "}");
		assertEquals(200, created.statusCode(), created.body());
		return JSON.readTree(created.body()).path("resource");
	}

	/** A network of the addresses, its first one the DNS address, once it has started. */
	static JsonNode network(String name, String cidr) throws Exception {
		var network = create(name, "\"cidr\":\"" + cidr + "\",\"dnsAddresses\":[\"" + cidr.replace("0/24", "1") + "\"]");
		awaitLog("Event networkStarted " + name, 1);
		return network;
	}
}
