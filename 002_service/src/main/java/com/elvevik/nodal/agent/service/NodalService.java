/*
 * Runs a long-lived agent that keeps reverse SSH callback connections open to every node in a
 * cluster list and exposes local platform services to those nodes over DBus. Picocli parses the
 * options and calls call(), which applies system properties and runs onCall(): that sets up
 * logging, configuration, the node list, the platform service and the DBus connection, then loops
 * building a CallbackClient, starting it against each node, blocking until it shuts down and
 * sleeping before the next pass. Configuration changes, node list changes, stop() and the loss of
 * the last session all close the current client, which ends the blocking wait so the loop rebuilds
 * it. When a session starts, a delayed task exports the platform service over DBus and asks the
 * server to forward the bus socket path; when sessions end, the export is withdrawn. Background
 * work shares one single-threaded scheduled queue, so those tasks run one at a time.
 */
package com.elvevik.nodal.agent.service;

import static com.sshtools.jini.config.INISet.Scope.GLOBAL;

import com.elvevik.nodal.agent.lib.ArtifactVersion;
import com.elvevik.nodal.agent.lib.ClusterConnectionInfo;
import com.elvevik.nodal.agent.lib.Configuration;
import com.elvevik.nodal.agent.lib.Logging;
import com.elvevik.nodal.agent.lib.Logging.Level;
import com.elvevik.nodal.core.lib.NativeComponents;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.nodal.core.lib.SystemConfiguration;
import com.elvevik.nodal.core.lib.SystemContext;
import com.elvevik.nodal.core.lib.VpnAdapter;
import com.elvevik.nodal.core.lib.VpnAddress;
import com.elvevik.nodal.core.remote.node.RemotePlatformServiceDelegate;
import com.sshtools.callback.client.CallbackClient;
import com.sshtools.callback.client.CallbackConfiguration;
import com.sshtools.callback.client.ICallbackClient.CallbackClientListener;
import com.sshtools.callback.client.ICallbackConfiguration;
import com.sshtools.callback.client.ICallbackSession;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.GlobalRequest;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.common.ssh.components.jce.JCEProvider;
import com.sshtools.common.util.ByteArrayWriter;
import com.sshtools.jadbus.lib.JadbusAddress;
import com.sshtools.jadbus.lib.OS;
import com.sshtools.jaul.JaulApp;
import com.sshtools.jini.INI.Section;
import com.sshtools.jini.config.INISet.Scope;
import com.sshtools.jini.config.Monitor;
import com.sshtools.liftlib.commands.ElevatableSystemCommands;
import com.sshtools.liftlib.commands.SystemCommands;
import com.sshtools.synergy.ssh.Connection;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SystemUtils;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.exceptions.DBusException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.IVersionProvider;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.Spec;

@Command(
		name = "nodal-agent",
		description = "Service that maintains connection to Nodal services.",
		usageHelpAutoWidth = true, 
		mixinStandardHelpOptions = true,
		versionProvider = NodalService.Version.class
)
@JaulApp(id = "com.elvevik.NodalAgent")
public class NodalService implements Callable<Integer>, SystemContext, ClusterNodeList.Listener {

	/* Web service used to discover the external address when none is configured */
	public final static String DEFAULT_IP_WEBSERVICE_URL = "https://store.vendor.example/app/api/server/whatsMyIP";

	final static String VPN_SSHD_SERVICE = "vpn-sshd";
	
	/**
	 * After a successful external address lookup the web service is asked again only after one
	 * day.
	 */
	private final static long OK_INTERVAL = Duration.ofDays(1).toMillis();
	/**
	 * Used after a failed lookup when no earlier address is known, so the service is retried after
	 * one minute.
	 */
	private final static long ERR_INTERVAL = Duration.ofMinutes(1).toMillis();

	/**
	 * Assigned only in onCall(), after Logging.init, so any method that logs must run after
	 * onCall() has started.
	 */
	private static Logger LOG;

	/**
	 * Injected by picocli; getVersion() reads the version that the Version provider supplies
	 * through it.
	 */
	@Spec
	protected CommandSpec spec;

	/**
	 * onCall() falls back to INFO when this option is absent.
	 */
	@Option(names = { "-L", "--log-level" }, paramLabel = "LEVEL", description = "Logging level for trouble-shooting.")
	private Optional<Level> level;

	@Option(names = { "-C", "--log-to-console" }, description = "When selected, log output will be directed to the console instead of a file.")
	private boolean logToConsole;

	/**
	 * Defaults to nodal-agent-service.log, relative to the working directory, and is ignored when
	 * console logging is chosen.
	 */
	@Option(names = { "-F",  "--logfile" }, description = "Where the log should be written.")
	private Optional<Path> logfile;

	/**
	 * When set, configureDbus() uses this address ahead of every other bus choice.
	 */
	@Option(names = { "--dbus-address" }, description = "Address of DBus daemon. "
			+ "Otherwise system bus willl be used as administrator, or session bus for users.", paramLabel = "<arg>")
	private String dbusAddress;

	@Option(names = { "--use-jadbus" }, description = "Force use of Jadbus (always true on non-Linux systems).")
	private boolean useJadbus;

	@Option(names = { "--no-updates" }, description = "Do not check for updates or perform automatic updates regardless of update configuration.")
	private boolean noUpdates;

	/**
	 * Applied by call() before onCall(), so the properties are already set when logging and
	 * configuration start.
	 */
	@Option(names = { "-D",  "--sysprop" }, description = "Set a system property.")
	private List<String> systemProperties;

	/**
	 * When absent, onCall() loads configuration with GLOBAL scope.
	 */
	@Option(names = { "--scope" }, paramLabel = "SCOPE", description = "Scope of configuration. Ordinarily, this would be SYSTEM as the agent itself will be running with administrative privileges.")
	protected Optional<Scope> configurationScope;

	/**
	 * Only logged at startup.
	 */
	@CommandLine.Parameters(arity = "0..1", description = "The service environment may launch with an additional command argument.")
	private Optional<String> starter;

	/**
	 * Reads VPN settings from the vpn section of the loaded configuration; it is an inner class,
	 * so configuration() must not be called before onCall() has set config.
	 */
	private final class NodalConfiguration implements SystemConfiguration {

		private Section vpnSection = config.vpn();

		@Override
		public Optional<Duration> connectTimeout() {
			// Seconds. If the key is absent the default CONNECT_TIMEOUT applies, 0 means no
			// timeout (empty), and for example 30 gives a 30 second Duration.
			var connectTimeout = vpnSection.getLongOr("connect-timeout");
			if(connectTimeout.isPresent()) {
				var seconds = connectTimeout.get();
				if(seconds == 0) {
					return Optional.empty();
				}
				else {
					return Optional.of(Duration.ofSeconds(seconds));
				}
			}
			else {
				return Optional.of(CONNECT_TIMEOUT);
			}
		}

		@Override
		public Optional<Integer> defaultMTU() {
			return vpnSection.getIntOr("mtu");
		}

		@Override
		public Optional<String> dnsIntegrationMethod() {
			return vpnSection.getOr("dns");
		}

		@Override
		public Duration handshakeTimeout() {
			// Seconds from handshake-timeout, falling back to HANDSHAKE_TIMEOUT when the key is
			// absent.
			return vpnSection.getIntOr("handshake-timeout").map(Duration::ofSeconds).orElse(HANDSHAKE_TIMEOUT);
		}

		@Override
		public boolean ignoreLocalRoutes() {
			// Inverted setting: tunnel-local-routes=true makes this return false, so local routes
			// are tunnelled.
			return !vpnSection.getBoolean("tunnel-local-routes");
		}

		@Override
		public Duration serviceWait() {
			// Seconds from service-wait, falling back to SERVICE_WAIT_TIMEOUT.
			return vpnSection.getIntOr("service-wait").map(Duration::ofSeconds).orElse(SERVICE_WAIT_TIMEOUT);
		}

		
	}

	/**
	 * Called by picocli for the standard version option and for spec.version().
	 */
	public static final class Version implements IVersionProvider {

		@Override
		public String[] getVersion() throws Exception {
			return new String[] { getAppVersion() };
		}
	}

	public static void main(String... args) throws Exception {
		var app = new NodalService();
		// The exit status is the Integer that call() returns, or picocli's error code if the
		// command fails.
		System.exit(new CommandLine(app).execute(args));

		
	}

	static String getAppVersion() {
		return ArtifactVersion.getVersion("nodal-agent", "com.elvevik", "nodal-agent-service");
	}

	/**
	 * Volatile because the main loop reads it while stop() may clear it from another thread.
	 */
	private volatile boolean run = true;
	private ScheduledFuture<?> shutdownTask;
	private NativeComponents nativeComponents;
	private ElevatableSystemCommands commands;
	private NodalConfiguration configuration;
	/**
	 * Zero while a connection attempt is under way, otherwise the time of the last disconnect or
	 * failure.
	 */
	private long disconnectedAt;
	private Exception lastError;
	/**
	 * Null means no lookup has been made in this run; an empty Optional means the last lookup
	 * failed and no address was available.
	 */
	private Optional<String> webIp;
	/**
	 * Epoch milliseconds after which getWebIpOr() repeats the lookup.
	 */
	private long nextUpdate;
	private PlatformService<? extends VpnAddress> ps;
	/**
	 * Non-null only while the platform service is exported; checkIfDbusServiceShouldExport()
	 * creates and closes it.
	 */
	private RemotePlatformServiceDelegate rps;
	/**
	 * The configuration monitor, node list, updater and callback listener tasks all run on this
	 * one thread, so they never overlap; call() shuts it down on exit.
	 */
	final ScheduledExecutorService queue = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "nodal-agent-service");
		}
	});
	/**
	 * At most one test at a time; the test's completion callback clears this field.
	 */
	PortTest portTest;
	Configuration config;
	DBusConnection conn;
	ClusterNodeList clusterNodes;
	private CallbackClient callback;
	/**
	 * True once the current failure has been logged, so an identical failure on later passes is
	 * not logged again.
	 */
	private boolean doneWarn;
	/**
	 * When true, the next wait after a disconnect is 1000 ms instead of reconnect-ms, and the flag
	 * is then cleared.
	 */
	private boolean quickStart;
	/**
	 * Generated once per process run in onCall() and given to every new callback client as its
	 * host key.
	 */
	private SshKeyPair keyPair;

	@Override
	public void addScriptEnvironmentVariables(VpnAdapter adapter, Map<String, String> env) {
	}

	@Override
	public void alert(String message, Object... args) {
		// Uses MessageFormat placeholders, so alert("Up on {0}", "eth0") logs "Nodal Alert. Up on
		// eth0".
		LOG.info("Nodal Alert. {}", MessageFormat.format(message, args));
	}

	@Override
	public final Integer call() throws Exception {
		if (systemProperties != null) {
			for (var property : systemProperties) {
				// Splits at the first '=': "a=b=c" sets a to "b=c", "flag" sets flag to "true" and
				// "x=" sets x to an empty string.
				var idx = property.indexOf('=');
				if (idx == -1) {
					System.setProperty(property, "true");
				} else {
					System.setProperty(property.substring(0, idx), property.substring(idx + 1));
				}
			}
		}
		try {
			return onCall();
		} finally {
			// Runs even when onCall() throws, so the queue stops accepting work whichever way the
			// agent ends.
			queue.shutdown();
		}
	}

	@Override
	public SystemCommands commands() {
		// Created on first use and reused afterwards.
		if (commands == null)
			commands = new ElevatableSystemCommands();
		return commands;
	}

	@Override
	public SystemConfiguration configuration() {
		if(configuration == null)
			configuration = new NodalConfiguration();
		return configuration;
	}

	/**
	 * Chooses the bus in this order: an explicit --dbus-address, then the native system or session
	 * bus on Linux (chosen by administrator rights) unless Jadbus is forced, then a Jadbus
	 * address. It sets conn, which the status export and the platform service delegate need, so it
	 * must run before either.
	 */
	protected void configureDbus() throws Exception, DBusException, IOException {
		/* DBus */
		if (dbusAddress != null) {
			LOG.info("Connecting to DBus @{}", dbusAddress);
			conn = DBusConnectionBuilder.forAddress(dbusAddress).withShared(false).build();
			LOG.info("Connected to DBus @{}", dbusAddress);
		} else if (SystemUtils.IS_OS_LINUX && !useJadbus) {
			/* Linux. Use native DBus */
			if (OS.isAdministrator()) {
				LOG.info("Connecting to System DBus");
				conn = DBusConnectionBuilder.forSystemBus().withShared(false).build();
				LOG.info("Connected to System DBus");
				LOG.info("Requesting Bus");
			} else {
				LOG.info("Not administrator, connecting to Session DBus");
				conn = DBusConnectionBuilder.forSessionBus().withShared(false).build();
				LOG.info("Connected to Session DBus");
			}
		} else {
			String addr;
			if (OS.isAdministrator()) {
				addr = JadbusAddress.systemBus();
			} else {
				addr = JadbusAddress.sessionBus(false);
			}

			LOG.info("Connecting to Jadbus on {}", addr);
			conn = DBusConnectionBuilder.forAddress(addr).withShared(false).build();
			LOG.info("Connected to Jadbus on {}", addr);
		}

		/* Register our name and object */
		LOG.info("Requesting Bus");
		// Claims the well-known name under which the agent's exported objects are found on the
		// bus.
		conn.requestBusName("com.elvevik.nodal.agent.NodalAgent");

	}

	Throwable getLastError() {
		return lastError;
	}

	public long getReconnectIntervalMs() {
		// Also used by the main loop as the sleep between passes.
		return config.agent().getLong("reconnect-ms");
	}

	long getTimeRemainingUntilReconnect() {
		// For example, with disconnectedAt=1000, reconnect-ms=5000 and now=3000 this gives 3000;
		// at now=7000 it gives 0, and it gives -1 while an attempt is under way.
		return disconnectedAt > 0 ? Math.max(0, (disconnectedAt + getReconnectIntervalMs()) - System.currentTimeMillis()) : -1;
	}

	String getUuid() {
		// Uses the machine id reported by the DBus connection, so configureDbus() must have run.
		return conn.getMachineId();
	}

	public final String getVersion() {
		return spec.version()[0];
	}

	public boolean isActive() {
		// Needs a callback client, which exists only after the first createCallback() in the main
		// loop.
		return callback.isConnected();
	}

	@Override
	public Configuration persistentConfiguration() {
		return config;
	}

	public NativeComponents nativeComponents() {
		if (nativeComponents == null)
			nativeComponents = new NativeComponents();
		return nativeComponents;
	}

	protected Integer onCall() throws Exception {
		// The level defaults to INFO; console logging passes an empty path so no file is written.
		Logging.init(Optional.of(level.orElse(Level.INFO)), logToConsole ? Optional.empty()
				: Optional.of(logfile.orElseGet(() -> Paths.get("nodal-agent-service.log"))));
		LOG = LoggerFactory.getLogger(NodalService.class);
		LOG.info("Agent Version: {}", getAppVersion());
		LOG.info("OS: {}", System.getProperty("os.name"));
		LOG.info("OS Version: {}", System.getProperty("os.version"));

		keyPair = SshKeyPairGenerator.generateKeyPair("ed25519");

		// Update checks are skipped entirely when --no-updates is given.
		if (!noUpdates)
			Updater.updater(LOG.isDebugEnabled(), true, queue);

		/* Our configuration */
		config = new Configuration(configurationScope.orElse(GLOBAL), new Monitor(queue));
		// Closing the client ends callback.waitForShutdown() in the main loop, which then rebuilds
		// the connections using the new settings.
		config.document().onValueUpdate(u -> {

			/* Any configuration change restarts the callback */
			if (LOG.isDebugEnabled())
				LOG.debug("Configuration update: {} = {}", u.key(),
						u.newValues() == null ? "<removed>" : String.join(", ", u.newValues()));
			else
				LOG.info("Configuration update: {}", u.key());
			callback.close();
		});
		clusterNodes = new ClusterNodeList(config, queue);
		// Registering here makes node list changes reach nodesChanged(), which restarts the
		// connections.
		clusterNodes.addListener(this);

		/* Configuration */
		var agentConfig = config.agent();
		var cloudConfig = config.cloud();

		starter.ifPresent(arg -> {
			LOG.info("Starting as service, '{}'", arg);
		});

		// The node list itself, not a copy, so the empty check below sees nodes added later; the
		// start loop reads it on each pass too.
		var nodes = clusterNodes.nodes();
		LOG.info("Initial nodes are ..");
		for (var node : nodes) {
			LOG.info("  {}:{}", node.getHostname(), node.getPort());
		}

		/* The platform service that knows how to do all the OS specific stuff */
		ps = PlatformService.create(this);

		/* Configure DBus with the location if the daemon */
		configureDbus();

		// Enabled before the loop, where private keys and node public keys are parsed.
		JCEProvider.enableBouncyCastle(true);

		// Holds the message of the last logged failure, so a new, different message is still
		// logged.
		String warned = null;
		doneWarn = false;

		/* Make DBus service available. */
		conn.exportObject("/", new NodalAgentStatusImpl(this));

		/* Start a new callback */
		while (run) {

			// A new client is made on every pass because the previous one was closed to end its
			// wait.
			createCallback();
			long reconnectWait = getReconnectIntervalMs();

			// Zero marks an attempt in progress, so getTimeRemainingUntilReconnect() returns -1
			// until the next disconnect.
			disconnectedAt = 0;

			if (!doneWarn)
				LOG.info("Starting ..");
			try {
				// A missing username or an empty node list raises IllegalArgumentException, which
				// the first catch logs once and then retries after the usual wait.
				if (config.cloud().get("username", "").isEmpty())
					throw new IllegalArgumentException("You are not yet authorized with Nodal VPN Cloud. Please use\n"
							+ "the `nodal-do authorize` to correct this.\n");
				else if (nodes.isEmpty())
					throw new IllegalArgumentException("You have authorized with Nodal VPN Cloud, but it is not currently possible\n"
							+ "to connect to it. If you believe your configuration to be correct, check our\n"
							+ "server status page for maintenace or other outages.\n");
				else {

					// Rebuilt on each pass so the private key and agent settings are read fresh; a
					// key that cannot be read is handled by the general catch.
					var cfg = new NodalAgentConfiguration(config.fqn(), agentConfig, cloudConfig);
					for (var cnode : clusterNodes.nodes()) {
						// Starts one connection per node; host, port and host key come from the
						// node, and the rest from cfg.
						callback.start(new CallbackConfiguration(cfg, cnode.getHostname(), cnode.getPort(), SshKeyUtils.getPublicKey(cnode.getPublicKey())));
					}

					// Blocks until the client is closed by a configuration change, a node list
					// change, stop() or the loss of the last session.
					callback.waitForShutdown();
					lastError = null;
					doneWarn = false;
					disconnectedAt = System.currentTimeMillis();

					if (quickStart) {
						reconnectWait = 1000L;
						quickStart = false;
					}
					// With reconnect-ms=30000 and quickStart unset, the loop sleeps 30 seconds
					// before reconnecting.
					LOG.info("Disconnected, waiting for {}ms ({})", reconnectWait, clusterNodes.nodes().size());
				}
			}
			/*
			 * Thrown when the configuration is incomplete. Each distinct message is only
			 * logged once, so the log is not flooded while waiting for it to be corrected.
			 */
			catch (IllegalArgumentException iae) {
				lastError = iae;
				// A repeated identical message stays silent, a different message is logged, and a
				// clean disconnect resets doneWarn so the next failure is logged again.
				if (!doneWarn || !Objects.equals(iae.getMessage(), warned)) {
					if (LOG.isDebugEnabled() || iae.getMessage() == null)
						LOG.warn("Configuration problem, waiting for user intervention to correct.", iae);
					else
						LOG.warn("Configuration problem, waiting for user intervention to correct. {}",
								iae.getMessage());
					warned = iae.getMessage();
					doneWarn = true;
				}
				disconnectedAt = System.currentTimeMillis();
				if (callback != null)
					callback.close();
			}
			catch (Exception e) {
				lastError = e;
				if (!doneWarn || !Objects.equals(e.getMessage(), warned)) {
					if (LOG.isDebugEnabled() || e.getMessage() == null)
						LOG.warn(
								"Connection problem. Maybe a transient server issue, retrying until issue is corrected.",
								e);
					else
						LOG.warn(
								"Connection problem. Maybe a transient server issue, retrying until issue is corrected. {}. {}",
								e.getClass().getName(), e.getMessage());
					warned = e.getMessage();
					doneWarn = true;
				}
				disconnectedAt = System.currentTimeMillis();
				if (callback != null)
					callback.close();

			}
			// After stop() clears run, the loop ends once this sleep finishes.
			Thread.sleep(reconnectWait);
		}
		return 0;
	}

	/**
	 * Reloads the node list if it has not been loaded yet, then builds the client with one slot
	 * per node.
	 */
	private void createCallback() throws IOException, SshException {
		if(!clusterNodes.isInitialized())
			clusterNodes.reload();
		LOG.info("Creating callback client for {} nodes.", clusterNodes.nodes().size());
		// Three nodes give 3; an empty list still gives 1.
		callback = new CallbackClient(Math.max(1, clusterNodes.nodes().size()));
		// The agent's generated pair is presented as the host key for sessions opened through the
		// callback.
		callback.addHostKey(keyPair);
		callback.addListener(new CallbackClientListener() {
			@Override
			public void onClientStart(ICallbackSession client, SshConnection connection) {
				LOG.info("Client started. Queuing nodal agent start request to server and DBus service export check.");
				// Runs three seconds later on the queue: it exports the platform service if
				// needed, then asks the server to forward the bus socket named by the DBus
				// address's path parameter.
				queue.schedule(() -> {
					try {
						LOG.info("Checking if D-Bus services need exporting.");
						checkIfDbusServiceShouldExport();
						var path = conn.getAddress().getParameterValue("path");
						LOG.info("Started connection, sending nodal agent start request to server with DBus path {}.", path);
						// The global request passes the path as an SSH string, and true asks the
						// server to reply.
						connection.sendGlobalRequest(new GlobalRequest("streamlocal-forward@openssh.com", connection, 
								ByteArrayWriter.encodeString(path)), true);
					} catch (Exception e) {
						// Nothing reads the scheduled future, so a failure is recorded and logged here.
						lastError = e;
						// A failure here leaves the session up but does not export the service or
						// send the forward request, and it becomes lastError.
						if (LOG.isDebugEnabled())
							LOG.error("Failed to export DBus services or send nodal agent start request.", e);
						else
							LOG.error("Failed to export DBus services or send nodal agent start request. {}", e.getMessage());
					}
					return null;
				}, 3, TimeUnit.SECONDS);
			}

			@Override
			public void onClientStop(ICallbackSession client, Connection<?> con) {
				LOG.info("Client stopped.");
				// Queued so it serializes with the start task; once the export is gone the client
				// is closed, ending the main loop's wait so it reconnects.
				queue.submit(() -> {
					checkIfDbusServiceShouldExport();
					if(rps == null) {
						LOG.info("More more connections, stopping callback.");
						callback.close();
					}
				});
			}
		});
	}

	public ScheduledExecutorService queue() {
		return queue;
	}

	public void stop() {
		try {
			if (!run)
				throw new IllegalStateException("Not active.");

			// Cleared first so the main loop does not start another pass once the wait ends.
			run = false;
			// The callback is closed whether connected or not, which also ends a wait for
			// connections still being made; clearing run ends the main loop after its current wait.
			if (isActive()) {
				LOG.info("Stopping all cluster connections");
				callback.close();
				LOG.info("Stopped all cluster connections");
			} else {
				LOG.info("No connections to stop");
				callback.close();
			}
		} catch (IllegalStateException ise) {
			LOG.error("Refused to stop nodal agent service.", ise);
		}
	}

	String[] getExternalAddresses() {
		// Configured addresses take priority; with none configured the web lookup supplies one
		// address, or none if that fails.
		var configured = config.agent().getAllOr("external-ip-address").orElse(new String[] {});
		return configured.length == 0 ? getWebIpOr().map(s -> new String[] { s })
				.orElse(new String[] {}) : configured;
	}

	/**
	 * Keeps the export in step with the connection state: it creates the delegate when connected
	 * and not exported, closes it when disconnected and exported, and does nothing otherwise.
	 */
	private void checkIfDbusServiceShouldExport() {
		if (!callback.isConnected() && rps != null) {
			LOG.info("No more cluster connections, un-exporting DBus services.");
			try {
				rps.close();
			} catch (IOException ioe) {
				if (LOG.isDebugEnabled())
					LOG.error("Failed to close remote platform services.", ioe);
				else
					LOG.error("Failed to close remote platform services. {}", ioe.getMessage());
			} finally {
				// Cleared even when closing fails, so a later connection creates a new delegate.
				rps = null;
			}

		} else if (callback.isConnected() && rps == null)
			try {
				// The filter accepts any address whose adapter exists; otherwise, with
				// local-interfaces set to eth0, only eth0 is accepted, and with the list empty
				// every address is accepted.
				rps = new RemotePlatformServiceDelegate(ps, conn, (addr) -> {
					if (ps.adapterExists(addr.nativeName()))
						return true;
					else {
						var localInterfaces = config.vpn().getAll("local-interfaces");
						if (localInterfaces.length > 0) {
							return Arrays.asList(localInterfaces).contains(addr.nativeName());
						} else
							return true;
					}
				});
				LOG.info("Platform service exported and ready for use");
				lastError = null;
			} catch (RuntimeException re) {
				// Runtime exceptions pass through unchanged; checked ones are wrapped so the
				// callers on the queue see one unchecked type.
				throw re;
			} catch (Exception e) {
				throw new IllegalStateException("Failed to export DBus services.", e);
			}
	}

	private Optional<String> getWebIpOr() {
		// Looks up again when nothing is known yet in this run, or when nextUpdate has passed.
		if (webIp == null || nextUpdate == 0 || System.currentTimeMillis() >= nextUpdate) {
			try {
				var newIp = Optional.of(calcWebIp());
				if(!Objects.equals(newIp, webIp)) {
					if(newIp.isEmpty()) {
						LOG.info("{} did not return an IP address, removing any previously known external address.", DEFAULT_IP_WEBSERVICE_URL);
						config.agent().remove("auto-external-ip-address");
					}
					else {
						// The stored key is written only when the address differs from the stored
						// value.
						var was = config.agent().get("auto-external-ip-address", "");
						if(!Objects.equals(was, newIp.get())) {
							config.agent().put("auto-external-ip-address", newIp.get());
							LOG.info("Updated external address to `{}`, was `{}`.", newIp.get(), was);
						}
					}
				}
				webIp = newIp;
				// A success at time T schedules the next lookup for T plus one day.
				nextUpdate = System.currentTimeMillis() + OK_INTERVAL;
			}
			catch(Exception e) {
				// On failure with an earlier result, that result is returned and nextUpdate is
				// left as it is, so the next call tries again.
				if(webIp != null) {
					if(LOG.isDebugEnabled())
						LOG.warn("Failed to update external address, using last known address {}.", webIp.orElse("<no address>"), e);
					else
						LOG.warn("Failed to update external address, using last known address {}. {}", webIp.orElse("<no address>"), e.getMessage());
					return webIp;
				}
				else 
					/* Nothing detected yet in this run, fall back to the last stored address */
					if(webIp == null)	{
						// webIp stays null here, so the next call also retries the lookup.
						var last = config.agent().getOr("auto-external-ip-address");
						if(last.isPresent()) {
							if(LOG.isDebugEnabled())
								LOG.warn("Failed to detect external address, using last known address {}.", last.get(), e);
							else
								LOG.warn("Failed to detect external address, using last known address {}. {}", last.get(), e.getMessage());
							return last;
						}
					}
				
				LOG.error("Failed to detect external address, and last address not known.", e);
				// With nothing known, calls return empty for one minute before another lookup.
				webIp = Optional.empty();
				nextUpdate = System.currentTimeMillis() + ERR_INTERVAL;
			}
		}
		return webIp;
	}
	
	private String calcWebIp() {
		try {
			// The whats-my-ip-url setting replaces the default service.
			var uri = new URI(config.agent().get("whats-my-ip-url", DEFAULT_IP_WEBSERVICE_URL));
			var request = HttpRequest.newBuilder().uri(uri).GET().build();
			var response = HttpClient.newBuilder().build().send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200)
				throw new IllegalStateException("Failed to get external address from web service @ " + uri);
			try (var rdr = Json.createReader(new StringReader(response.body()))) {
				var obj = rdr.readObject();
				if (obj.containsKey("resource") && obj.getBoolean("success", false))
					return obj.getString("resource");
				else if (obj.containsKey("ip")) {
						return obj.getString("ip");
				}
				else
					throw new IllegalStateException("The web service returned a JSON response, but not one that we recognised.\n"
							+ "The root JSON object must either contain an 'ip' field, or contain 'success'\n" +
							"field with a value of 'true' along with a text field named 'resource' that\n"
							+ "contains the IP address.\n");
			}
		} catch (IOException ioe) {
			// Wrapped so the exception is unchecked, like every other failure in this method.
			throw new UncheckedIOException(ioe);
		} catch (InterruptedException | URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	PortTest startPortTest(int port) {
		if(portTest != null)
			throw new IllegalStateException("Port test already running.");
		
		// Stores and returns the test; its completion callback clears the field so another test
		// can start.
		return portTest = new PortTest(port, () -> portTest = null);
	}
	
	ClusterNodeList getClusterNodes() {
		return clusterNodes;
	}

	boolean isConnected(String serverId) {
		// Checks only whether a node with that server id is in the current list.
		return clusterNodes.nodes().stream().filter(n -> n.getServerId().equals(serverId)).findFirst().isPresent();
	}

	/**
	 * Holds settings that are the same for every node; host, port and server key come from each
	 * node's CallbackConfiguration, so those getters throw.
	 */
	private final static class NodalAgentConfiguration implements ICallbackConfiguration  {
		
		public static final String DEFAULT_CALLBACK_ID = "NodalAgent";
		private Section agentConfig;
		private SshKeyPair pair;
		private String fqn;

		private NodalAgentConfiguration(String fqn, Section agentConfig, Section cloudConfig) throws IOException, InvalidPassphraseException {
			this.fqn = fqn;
			this.agentConfig = agentConfig;
			// The passphrase is optional and passed as null when absent; an unreadable key makes
			// the constructor throw.
			this.pair = SshKeyUtils.getPrivateKey(agentConfig.get("private-key"), agentConfig.getOr("private-key-passphrase").orElse(null));
		}

		@Override
		public Object getProperty(String name) {
			return null;
		}

		@Override
		public String getAgentName() {
			return fqn;
		}

		@Override
		public String getServerHost() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getServerPort() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Long getReconnectIntervalMs() {
			return agentConfig.getLong("reconnect-ms");
		}

		@Override
		public SshKeyPair getPrivateKey() {
			return pair;
		}

		@Override
		public SshPublicKey getPublicKey() {
			throw new UnsupportedOperationException("Comes from node.");
		}

		@Override
		public String getMemo() {
			return "Nodal Agent Service";
		}

		@Override
		public String getCallbackIdentifier() {
			return DEFAULT_CALLBACK_ID;
		}

		@Override
		public boolean isReconnect() {
			// Reconnecting is enabled only when reconnect-ms is greater than 0.
			return agentConfig.getLong("reconnect-ms") > 0;
		}

		@Override
		public long getConnectTimeout() {
			return agentConfig.getLong("connect-timeout");
		}
	}

	@Override
	public void nodesChanged() {
		LOG.info("Cluster nodes changed, restarting connections.");
		// Closing on the queue thread ends the main loop's wait, and the next pass builds a client
		// from the updated node list.
		queue.submit(() -> callback.close());
	}
}
