/*
 * Supplies host-level facts to the VPN server: external addresses from a JSON web service, the
 * local host name, system properties, the environment, and a UDP port allocator. The external
 * address is cached in memory for a day and also saved in the VPN configuration, so a failed
 * lookup can fall back to the last saved value. Port allocation walks a counter that starts at
 * Vpn.DEFAULT_PORT and skips ports bound by a Network under any tenant, ports already reserved,
 * and ports a trial socket cannot open. reservePort holds a port for ten minutes on the
 * single-thread queue unless releasePort frees it first, and all allocator state is used only
 * under the reserved map's monitor. The port-test methods are unsupported.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.nodal.core.lib.Vpn;
import com.elvevik.plugins.nodal.vpnserver.remote.ClusterConnectionInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings({"unused", "SpringJavaAutowiredMembersInspection"})
public class PlatformServiceSupplementalImpl implements PlatformServiceSupplemental, TenantAware {

	private static Logger LOG = LoggerFactory.getLogger(PlatformServiceSupplementalImpl.class);
	
	// Can be overridden with the nodal.whatsMyIpUrl system property, which is read once when the
	// class loads.
	public static final String IP_WEBSERVICE_URL = System.getProperty("nodal.whatsMyIpUrl", "https://store.vendor.example/app/api/server/whatsMyIP");

	@Autowired
	private SingletonObjectDatabase<VPNConfiguration> config;
	
	@Autowired
	private TenantAwareObjectDatabase<Network> networkDatabase;
	
	@Autowired
	private TenantService tenantService;
	
	// A successful lookup is reused for a day; after a failure with no known address, the next try
	// waits one minute.
	private final static long OK_INTERVAL = Duration.ofDays(1).toMillis();
	private final static long ERR_INTERVAL = Duration.ofMinutes(1).toMillis();
	// null means no lookup has run yet; Optional.empty() means a lookup failed and no saved
	// address existed.
	private Optional<String> webIp;
    // Epoch millis after which getWebIpOr fetches again; 0 forces a fetch.
    private long nextUpdate;
	// A single thread, handed out by getQueue and used here to run the ten-minute reservation
	// expiries.
	private final ScheduledExecutorService queue = Executors.newScheduledThreadPool(1);

	// Ports handed out by reservePort, keyed by tenant; nextFreeTenantPort skips any port in its
	// tenant's set.
	private final Map<Tenant, Set<Integer>> reserved = Collections.synchronizedMap(new HashMap<>());
	// Per-tenant scan position, created at Vpn.DEFAULT_PORT and moved on by one by every
	// nextFreeTenantPort call.
	private final Map<Tenant, AtomicInteger> currentPorts = Collections.synchronizedMap(new HashMap<>());
	// Expiry task for each reserved port; a plain map, touched only inside synchronized(reserved).
	private final Map<Integer, ScheduledFuture<?>> reserveTasks = new HashMap<>();

	@Override
	public String[] getExternalAddresses() {
		// Splits the cached value on runs of whitespace, so a value holding two space-separated
		// addresses yields two entries; no known address yields an empty array.
		return getWebIpOr().map(s -> s.split("\\s+")).orElse(new String[0]);
	}

	@Override
	public String getLocalHostname() {
		// Any failure here falls back to the loopback address's host name instead of propagating.
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return InetAddress.getLoopbackAddress().getHostName();
		}	
	}

	@Override
	public ScheduledExecutorService getQueue() {
		return queue;
	}

	@Override
	public void close() {
		// The queue is shared for the life of the service, so it is released only when the
		// service itself is destroyed.
		queue.shutdownNow();
	}
	
	private Optional<String> getWebIpOr() {
        // Fetches when nothing is cached, when nextUpdate was never set, or when the one-day or
        // one-minute interval has passed; otherwise the cached value is returned untouched.
        if ((webIp == null) || (nextUpdate == 0) || (System.currentTimeMillis() >= nextUpdate)) {
        	try {
        		Optional<String> newIp = Optional.of(calcWebIp());
        		// The configuration is written only when the address changes; on the first
        		// successful lookup webIp is null, so the address is always saved then.
        		if(!Objects.equals(newIp, webIp)) {
            		VPNConfiguration cfg = config.getObject(VPNConfiguration.class);
            		cfg.setLastWebIp(newIp.orElse(null));
            		config.saveObject(cfg);
        		}
	            webIp = newIp;
	            nextUpdate = System.currentTimeMillis() + PlatformServiceSupplementalImpl.OK_INTERVAL;
        	}
        	catch(Exception e) {
        		// When a value is already cached it is returned without moving nextUpdate, so the
        		// next call tries the web service again.
        		if(webIp != null) {
        			if(LOG.isDebugEnabled()) 
        				LOG.warn("Failed to update external address, using last known address {}.", webIp.orElse("<no address>"), e);
        			else 
        				LOG.warn("Failed to update external address, using last known address {}. {}", webIp.orElse("<no address>"), e.getMessage());
        			return  webIp;
        		}
        		else {
	        		// TODO cache this!
	        		Optional<String> last = Optional.ofNullable(config.getObject(VPNConfiguration.class).getLastWebIp());
	        		// The saved address is returned but not cached, so each later call repeats the
	        		// lookup and this read until one succeeds.
	        		if(last.isPresent()) {
	        			if(LOG.isDebugEnabled()) 
	        				LOG.warn("Failed to detect external address, using last known address {}.", last.get(), e);
	        			else 
	        				LOG.warn("Failed to detect external address, using last known address {}. {}", last.get(), e.getMessage());
	        			return last;
	        		}
	        		else {
		        		// With neither a live nor a saved address, the empty result is cached for
		        		// ERR_INTERVAL, so the service is not called again on every request.
		        		LOG.error("Failed to detect external address, and last address not known.", e);
		        		webIp = Optional.empty();
			            nextUpdate = System.currentTimeMillis() + PlatformServiceSupplementalImpl.ERR_INTERVAL;
	        		}
        		}
        	}
        }
        return webIp;
    }

    // Builds a new client on each call. A non-200 status or an unrecognised body throws
    // IllegalStateException, and checked exceptions are wrapped as unchecked ones, so the catch in
    // getWebIpOr handles every failure.
    private String calcWebIp() {
		try {
			var request = HttpRequest
					              .newBuilder()
					              .uri(new URI(IP_WEBSERVICE_URL))
					              .GET()
					              .build();

	        var response = HttpClient.newBuilder()
	                                 .build()
	                                 .send(request, HttpResponse.BodyHandlers.ofString());
	    	if (response.statusCode() == 200) {
	            var mapper = new ObjectMapper();
	            var reply = mapper.readTree(response.body());
			    /* We support either the "old" simple JSON (an 'ip' field containing
			     * the address) or the new webservice (a root object
			     * containing 'resource' that is the IP address, and a boolean
			     * success field. 
			     */
	            if (reply.has("resource") && reply.get("success").asBoolean())
	                return reply.get("resource").asText();
	            else if (reply.has("ip"))
	                return reply.get("ip").asText();
	            else
	                throw new IllegalStateException(
	                    "The web service returned a JSON response, but not one that we recognised.\n" +
	                    "The root JSON object must either contain an 'ip' field, or contain 'success'\n" +
	                    "field with a value of 'true' along with a text field named 'resource' that\n" +
	                    "contains the IP address.\n");
            } else {
                throw new IllegalStateException("Failed to get external address from web service @ "
	                                                + IP_WEBSERVICE_URL);
            }
		}
		catch(IOException ioe) {
			throw new UncheckedIOException(ioe);
		} catch (InterruptedException | URISyntaxException e) {
			throw new IllegalStateException(e);
		}
    }

	@Override
	public Map<String, String> getSystemProperties() {
		// Copies the properties into a new map, casting every key and value to String; an entry
		// that is not a String fails with ClassCastException.
		return System.getProperties().entrySet().stream()
				.map(e -> new AbstractMap.SimpleEntry<>((String) e.getKey(), (String) e.getValue()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	@Override
	public Map<String, String> getEnvironment() {
		// Returns the JVM's own environment map, which Java makes unmodifiable.
		return System.getenv();
	}

	@Override
	public void startPortTest(int port) {
		// Not implemented
		throw new UnsupportedOperationException();
	}

	// Port tests are never started here, so none is ever reported as running.
	@Override
	public boolean isPortTestRunning() {
		return false;
	}

	@Override
	public String awaitTestReply() {
		// Not implemented
		throw new UnsupportedOperationException();
	}

	@Override
	public void stopPortTest() {
		// Not implemented
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<ClusterConnectionInfo> getClusterConnections() {
		return Collections.emptySet();
	}

	@Override
	public int nextFreePort() {
		// Scanning keeps calling nextFreeTenantPort, which moves the counter on by one each time;
		// the loop ends with a port, or with its exception once the counter comes back to start.
		// Every tenant tests the same candidate, which is free only when no tenant's network
		// binds it.
		synchronized(reserved) {
			var was = tenantService.getCurrentTenant();
			// start marks where this call began and is not updated across passes of the loop.
			var start = getCurrentPort(tenantService.getSystemTenant()).get();
			while(true) {
				// Example: candidate 5000 is bound by the second tenant's network, so that tenant
				// returns -1 and leaves the counter at 5001; the for loop breaks and the next pass
				// reads 5001 as the candidate.
				var candidate = getCurrentPort(tenantService.getSystemTenant()).get();
				var nextFree = -1;
				for(var tenant : tenantService.allObjects()) {
					// Switching the current tenant makes the network lookup in nextFreeTenantPort
					// run under this tenant, while the counter and reserved set stay the system
					// tenant's; the caller's tenant is restored right after.
					tenantService.setCurrentTenant(tenant);
					getCurrentPort(tenantService.getSystemTenant()).set(candidate);
					nextFree = nextFreeTenantPort(tenantService.getSystemTenant(), start, true);
					tenantService.setCurrentTenant(was);
					if(nextFree == -1)
						break;
				}
				// A value above -1 means no tenant broke the loop, so every tenant found the
				// candidate free.
				if(nextFree > -1)
					return nextFree;
			}
		}
	}

	@Override
	public void releasePort(int port) {
		synchronized(reserved) {
			// Reservations are kept in the system tenant's set. Releasing a port after its
			// ten-minute expiry has already run throws.
			if(!getReserved(tenantService.getSystemTenant()).remove(port))
				throw new IllegalStateException("Not reserved.");
			// cancel(false) lets an expiry that is already running finish instead of interrupting
			// it.
			reserveTasks.remove(port).cancel(false);
		}
	}

	@Override
	public int reservePort() {
		synchronized(reserved) {
			// The monitor is reentrant, so nextFreePort can take it again; holding it across both
			// steps keeps another caller from picking this port before it is marked reserved.
			var port = nextFreePort();
			getReserved(tenantService.getSystemTenant()).add(port);
			// The port frees itself after ten minutes on the shared queue unless releasePort
			// cancels this task first.
			reserveTasks.put(port, queue.schedule(() -> { 
					releasePort(port);
				}, 10, TimeUnit.MINUTES));
			return port;
		}
	}
	
	private Set<Integer> getReserved(Tenant appliesTo) {
		// Created empty on first use for each tenant.
		return reserved.computeIfAbsent(appliesTo, (key) -> new HashSet<>());
	}
	
	private AtomicInteger getCurrentPort(Tenant appliesTo) {
		return currentPorts.computeIfAbsent(appliesTo,
				(key) -> new AtomicInteger(Vpn.DEFAULT_PORT));
	}
	
	// Tests one port, the tenant's current counter value, and returns it or -1; testIfBound
	// decides whether a trial bind is also required. The finally block moves the counter on after
	// every call, whether it returns or throws.
	private int nextFreeTenantPort(Tenant appliesTo, int start, boolean testIfBound) {
		var currentPort = getCurrentPort(appliesTo);
		try {
			// Finding a Network whose bindPort equals the port means the port is taken; only
			// ObjectNotFoundException leads on to the other checks, so any other lookup failure
			// propagates.
			networkDatabase.get(Network.class, SearchField.eq("bindPort", currentPort.get()));
			return -1;
		} catch (ObjectNotFoundException onfe) {
			/* TODO: 
			 * 
			 * Only works if in same slice. The whole grid?
			 */
			if (getReserved(appliesTo).contains(currentPort.get())) {
				/* Currently reserved */
			}
			else {
				// Only a UDP bind is tried, and the socket closes when the block ends, before the
				// port number reaches the caller.
				if(testIfBound) {
					/* Bind briefly to check the port is free */
					try (var socket = new DatagramSocket(currentPort.get())) {
						return currentPort.get();
					} catch (IOException e) {
						/* Failed to bind, try next... */
					}
				}
				else {
					return currentPort.get();
				}
			}
		} finally {
			// The return value is read before this runs, so returning 65535 leaves the counter
			// wrapped to 1025 for the next call.
			if (currentPort.incrementAndGet() > 65535)
				currentPort.set(1025);
			else if (currentPort.get() == start)
				throw new IllegalStateException("Failed to reserve any port.");
		}
		// Reached when the port is reserved or the trial bind failed.
		return -1;
	}
}
