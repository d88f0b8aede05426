/*
 * Answers status queries for the agent, mostly by delegating to NodalService and otherwise reading
 * JVM and host facts. It also hands out ports from the persistent configuration's port list.
 * nextFreePort, reservePort and releasePort are synchronized on this instance and share the
 * reserved set and the map of auto-release tasks, so one port is not handed out twice while its
 * reservation lasts.
 */
package com.elvevik.nodal.agent.service;

import com.elvevik.nodal.agent.lib.ClusterConnectionInfo;
import com.elvevik.nodal.agent.lib.NodalAgentStatus;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodalAgentStatusImpl implements NodalAgentStatus {
	
	static final Logger LOG = LoggerFactory.getLogger(NodalAgentStatusImpl.class);

	private final NodalService service;

	/**
	 * Ports handed out by reservePort but not yet released; each entry has a matching task in
	 * reserveTasks.
	 */
	private final Set<Integer> reserved = new HashSet<>();

	private final Map<Integer, ScheduledFuture<?>> reserveTasks = new HashMap<>();

	public NodalAgentStatusImpl(NodalService service) {
		this.service = service;
	}
	
	@Override
	public String getLastError() {
		var err = service.getLastError();
		// Returns an empty string when there is no error and a placeholder when the error carries
		// no message.
		if(err == null)
			return "";
		return err.getMessage() == null ? "<No message supplied>" : err.getMessage();
	}
	
	@Override
	public String getLastErrorTrace() {
		var err = service.getLastError();
		if(err == null)
			return "";
		var sw = new StringWriter();
		err.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
	
	@Override
	public boolean isCallbackActive() {
		return service.isActive();
	}
	
	@Override
	public long getRemainingTimeBeforeNextServerConnectionAttempt() {
		return service.getTimeRemainingUntilReconnect();
	}
	
	@Override
	public long getServerConnectionRetryInterval() {
		return service.getReconnectIntervalMs();
	}
	
	@Override
	public boolean isRemote() {
		return true;
	}
	
	@Override
	public String getObjectPath() {
		return "/";
	}
	
	@Override
	public int getAPIVersion() {
		return 1;
	}
	
	@Override
	public String getClientIdentifier() {
		return service.getUuid();
	}
	
	@Override
	public String[] getExternalAddresses() {
		return service.getExternalAddresses();
	}
	
	@Override
	public String getLocalHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			// If the local host name cannot be resolved, the loopback address's name is returned
			// instead.
			return InetAddress.getLoopbackAddress().getHostName();
		}
	}
	
	@Override
	public Map<String, String> getSystemProperties() {
		// Copies the properties into a new map at call time; keys and values are cast to String.
		return System.getProperties().entrySet().stream().
				map(e -> new AbstractMap.SimpleEntry<String, String>((String) e.getKey(), (String) e.getValue())).
				collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}
	
	@Override
	public Map<String, String> getEnvironment() {
		return System.getenv();
	}
	
	@Override
	public String getVersion() {
		return NodalService.getAppVersion();
	}

	@Override
	public void startPortTest(int port) {
		service.startPortTest(port);
	}
	
	@Override
	public boolean isPortTestRunning() {
		// A test counts as running while the service's portTest field is non-null, so this depends
		// on the service clearing that field.
		return service.portTest != null;
	}
	
	@Override
	public void stopPortTest() {
		if(service.portTest == null)
			throw new IllegalStateException("Port test not running.");
		service.portTest.close();
	}
	
	@Override
	public String awaitTestReply() {
		if(service.portTest == null)
			throw new IllegalStateException("Port test not running.");
		return service.portTest.awaitTestReply();
	}
	
	@Override
	public String getTimeZone() {
		return TimeZone.getDefault().getID();
	}
	
	@Override
	public String getLocale() {
		return Locale.getDefault().toLanguageTag();
	}
	
	@Override
	public ClusterConnectionInfo[] getClusterConnections() {
		return service.getClusterNodes().nodes().toArray(new ClusterConnectionInfo[0]);
	}
	
	@Override
	public synchronized int nextFreePort() {
		// Scans the configured ports in order and returns the first one that is not reserved and
		// can be bound; it throws once none is left.
		return service.persistentConfiguration().ports().stream().filter(this::isPortFree).findFirst().orElseThrow(() ->
			new IllegalStateException("No more free ports."));
	}
	
	@Override
	public synchronized int reservePort() {
		// With ports 5000 and 5001 configured and 5000 reserved, this returns 5001, reserves it,
		// and schedules its release in ten minutes.
		var port = nextFreePort();
		reserved.add(port);
		
		/* Release the reservation automatically if it is not released sooner */
		reserveTasks.put(port, service.queue().schedule(() -> {
			releasePort(port);
		}, 10, TimeUnit.MINUTES));
		
		return port;
	}
	
	@Override
	public synchronized void releasePort(int port) {
		// Releasing a port that is not reserved does nothing. cancel(false) does not interrupt a
		// release task that is already running, such as the scheduled one calling this method.
		if(reserved.remove(port)) {
			reserveTasks.remove(port).cancel(false);
		}
	}

	/**
	 * A port counts as free only if a UDP socket can be opened on it and closed again; any failure
	 * counts as busy.
	 */
	private boolean isPortFree(int port) {
		if(reserved.contains(port))
			return false;
		try {
			new PortTest(port).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	
}
