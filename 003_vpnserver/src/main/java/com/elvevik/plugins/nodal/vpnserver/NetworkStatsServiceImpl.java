/*
 * Samples VPN interface traffic counters into per-tenant, per-interface and per-peer summaries,
 * and logs usage to the usage service at minute, hour and day resolution. rebuildCollectionTimers
 * runs at startup and on network and tenant events. It gives each running network four timers on
 * its platform queue: a one-second live sample and three interval loggers. When the system tenant
 * is not allowed its own VPN, it also schedules four global timers that roll tenant totals into
 * one aggregate. Interval loggers compare the live maps against a baseline snapshot from the
 * previous pass; only the cluster leader writes usage, but every node replaces its baselines.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.cluster.ClusterManager;
import com.elvevik.api.events.EventService;
import com.elvevik.api.stats.UsageService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.nodal.core.lib.Vpn;
import com.elvevik.nodal.core.lib.VpnInterfaceInformation;
import com.elvevik.nodal.core.lib.VpnPeerInformation;
import com.elvevik.nodal.core.lib.util.Keys;
import com.elvevik.plugins.nodal.vpnserver.events.NetworkStartedEvent;
import com.elvevik.plugins.nodal.vpnserver.events.NetworkStoppedEvent;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NetworkStatsServiceImpl implements NetworkStatsService, StartupAware {

	static Logger LOG = LoggerFactory.getLogger(NetworkStatsServiceImpl.class);
	
	/**
	 * Baselines for the interval loggers: for each tenant, a copy of its interface summaries as
	 * they stood at the end of the previous minute, hour or day pass.
	 */
	private Map<Tenant,Map<String,NetworkSummary>> previousPerMinuteSummaries = Collections.synchronizedMap(new HashMap<>());
	private Map<Tenant,Map<String,NetworkSummary>> previousPerHourSummaries = Collections.synchronizedMap(new HashMap<>());
	private Map<Tenant,Map<String,NetworkSummary>> previousPerDaySummaries = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Live samples per tenant, keyed by interface name; collectLive replaces an entry each second,
	 * so its lastTx and lastRx hold the previous sample's counters.
	 */
	private Map<Tenant,Map<String,NetworkSummary>> summaries = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Live samples per peer public key, across all tenants, each counting as one active peer.
	 */
	private Map<String,NetworkSummary> peerSummaries = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Keyed by tenant name, each holding that tenant's "*" total from collectGlobalLive; filled
	 * only while the global timers run.
	 */
	private Map<String,NetworkSummary> tenantSummaries = Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * Baselines for the system-tenant aggregate, keyed by tenant name like tenantSummaries.
	 */
	private Map<String, NetworkSummary> previousGlobalPerMinuteSummaries = Collections.synchronizedMap(new HashMap<>());
	private Map<String, NetworkSummary> previousGlobalPerHourSummaries = Collections.synchronizedMap(new HashMap<>());
	private Map<String, NetworkSummary> previousGlobalPerDaySummaries = Collections.synchronizedMap(new HashMap<>());
	
	@Autowired
	private NetworkStateService networkStateService; 
	
	@Autowired
	private VPNNodeAgentService nodeAgentService; 
	
	@Autowired
	private UsageService usageService;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private EventService eventService;
	
	@Autowired
	private ClusterManager clusterManager; 
	
	/**
	 * Timers per network state key, in the order live, minute, hour, day; a key's presence is what
	 * marks a network as already scheduled.
	 */
	private Map<String, List<ScheduledFuture<?>>> networkTasks = Collections.synchronizedMap(new HashMap<>());
	private List<ScheduledFuture<?>> tenantTasks = new ArrayList<>();
	/**
	 * A single thread, so the global tasks never run at the same time as each other.
	 */
	private final ScheduledExecutorService globalQueue = Executors.newSingleThreadScheduledExecutor();

	@PostConstruct
	private void onConstruct() {
		// Network lifecycle events reschedule the timers; tenant deletion also drops every entry
		// held for that tenant, whether keyed by the tenant object or by its name.
		eventService.eventRegistrations(() -> {
			eventService.created(Network.class, evt  -> rebuildCollectionTimers());
			eventService.on("networkStarted", NetworkStartedEvent.class, Network.class, evt  -> rebuildCollectionTimers());
			eventService.on("networkStopped", NetworkStoppedEvent.class, Network.class, evt  -> rebuildCollectionTimers());
			eventService.deleted(Network.class, evt  -> rebuildCollectionTimers());
			eventService.deleted(Tenant.class, evt -> {
				summaries.remove(evt.getObject());
				previousPerMinuteSummaries.remove(evt.getObject());
				previousPerHourSummaries.remove(evt.getObject());
				previousPerDaySummaries.remove(evt.getObject());
				tenantSummaries.remove(evt.getObject().getName());
				previousGlobalPerMinuteSummaries.remove(evt.getObject().getName());
				previousGlobalPerHourSummaries.remove(evt.getObject().getName());
				previousGlobalPerDaySummaries.remove(evt.getObject().getName());
				rebuildCollectionTimers();
			});
			// Drops the peer entry stored under the deleted device's name.
			eventService.deleted(NetworkDevice.class, evt -> peerSummaries.remove(evt.getName()));
		});
	}
	
	@Override
	public void onApplicationStartup() {
		rebuildCollectionTimers();
	}
	@Override
	public Map<String, NetworkSummary> summaries(Tenant tenant) {
		// The condition reduces to "system tenant and no system-tenant VPN allowed"; that tenant
		// then sees one entry per tenant name from tenantSummaries, plus their "*" total.
		if(tenant.isSystem() && (!tenant.isSystem() || !nodeAgentService.isSystemTenantVPNAllowed())) {
			return Collections.unmodifiableMap(total(tenant, tenantSummaries));
		}
		else {
			var sum = summaries.get(tenant);
			// A tenant with no live sample yet gets an empty map, with no "*" entry.
			return sum == null ? Collections.emptyMap() : Collections.unmodifiableMap(total(tenant, sum));
		}
	}

	@Override
	public NetworkSummary peer(String publicKey) {
		// Null until a live sample has seen this key.
		return peerSummaries.get(publicKey);
	}
	
	/**
	 * Can be called repeatedly: networks already in networkTasks keep their timers, new ones get
	 * timers, and keys no longer among the states have theirs cancelled.
	 */
	private void rebuildCollectionTimers() {
		var stillExist = new HashSet<String>();
		networkStateService.states().forEach(state -> {
			if(!networkTasks.containsKey(state.key())) {
				// A network with no supplemental gets no timers, yet it is still added to
				// stillExist below.
				nodeAgentService.supplementalFor(state.network()).ifPresent(supp -> {
					var queue = supp.getQueue();
					// Live sampling uses a fixed delay, so a slow read delays the next run instead
					// of queuing runs; the interval loggers use a fixed rate and first fire one
					// full unit after scheduling, so the day logger first runs a day later.
					networkTasks.put(state.key(), Arrays.asList(
							queue.scheduleWithFixedDelay(() -> collectLive(state), 1, 1, TimeUnit.SECONDS),
							queue.scheduleAtFixedRate(() -> collectPerMinuteUsage(state), 1, 1, TimeUnit.MINUTES),
							queue.scheduleAtFixedRate(() -> collectPerHourUsage(state), 1, 1, TimeUnit.HOURS),
							queue.scheduleAtFixedRate(() -> collectPerDayUsage(state), 1, 1, TimeUnit.DAYS)
					));
					LOG.info("Started collecting network stats for {}", state.key());
				});
			}
			stillExist.add(state.key());
		});
		
		/* Remove networks that no longer exist
		 * 
		 */
		synchronized(networkTasks) {
			// A synchronizedMap has to be locked by hand while it is iterated.
			var it = networkTasks.entrySet().iterator();
			while(it.hasNext()) {
				var ent = it.next();
				if(!stillExist.contains(ent.getKey())) {
					it.remove();
					LOG.info("Cancelling network stats timers for {}", ent.getKey());
					// cancel(false) lets a run already in progress finish.
					ent.getValue().forEach(tsk -> tsk.cancel(false));
				}
			}
		}
		
		/* Always cancel tenant global tasks. 
		 */
		tenantTasks.forEach(t -> t.cancel(false));
		// The global timers are rebuilt from scratch on every call, so repeated calls never stack
		// them.
		tenantTasks.clear();
		
		if(!nodeAgentService.isSystemTenantVPNAllowed()) {
			/* Create the tenant timers globally, if the system tenant
			 * is not allowed its own VPN 
			 */
			tenantTasks.addAll(Arrays.asList(
					globalQueue.scheduleWithFixedDelay(() -> collectGlobalLive(), 1, 1, TimeUnit.SECONDS),
					globalQueue.scheduleAtFixedRate(() -> collectGlobalPerMinuteUsage(), 1, 1, TimeUnit.MINUTES),
					globalQueue.scheduleAtFixedRate(() -> collectGlobalPerHourUsage(), 1, 1, TimeUnit.HOURS),
					globalQueue.scheduleAtFixedRate(() -> collectGlobalPerDayUsage(), 1, 1, TimeUnit.DAYS)
				));
		}
	}
	
	/**
	 * Takes the previous sample's tx and rx as lastTx and lastRx, so counters going from 5,000 to
	 * 7,000 between samples give txBps 2,000; on the first sample both are 0, so txBps equals the
	 * whole counter.
	 */
	private void collectLive(NetworkStateService.InterfaceState state) {		
		try {
			Map<String, NetworkSummary> lastSummaries;

			// The tenant's map is fetched or created under the outer lock, so all networks of one
			// tenant share a single map.
			synchronized(summaries) {
				lastSummaries = summaries.get(state.tenant());
				if(lastSummaries == null) {
					lastSummaries = new HashMap<>();
					summaries.put(state.tenant(), lastSummaries);
				}
			}

			// The read-and-replace holds the tenant map's lock, which is the same lock total() and
			// the interval loggers take on that map.
			synchronized(lastSummaries) {
				var vpn = state.vpn();
				var info = informationForVpn(vpn);
				
				/* Network */
				var summary = lastSummaries.get(info.interfaceName());
				var ltx = summary == null ? 0 : summary.tx;
				var lrx = summary ==  null ? 0 : summary.rx;
				lastSummaries.put(info.interfaceName(), new NetworkSummary(state.tenant(),
						info.peers().size(), info.tx(), info.rx(), ltx, lrx));
					
				/* Peers */
				for(var peer : info.peers()) {
					var peerSummary = peerSummaries.get(peer.publicKey());
					var ptx = peerSummary == null ? 0 : peerSummary.tx;
					var prx = peerSummary ==  null ? 0 : peerSummary.rx;
					// Each peer counts as one active entry, with its own previous counters as the
					// baseline.
					peerSummaries.put(peer.publicKey(), new NetworkSummary(
							state.tenant(), 1, peer.tx(), peer.rx(), ptx, prx));
				}
			}
		} catch (IOException e) {
			// Reading the interface can throw IOException. It is logged rather than thrown, as a
			// thrown exception would end this network's timer for good.
			LOG.warn("Failed to collect live stats for {}. {}", state.key(), e.getMessage());
		}
	}
	
	/* When the nodal.fakeGraphData system property is set, random traffic
	 * figures and peers are generated instead of the real interface information
	 */
	private VpnInterfaceInformation informationForVpn(Vpn vpn) throws IOException  {
		// The real information is always read, so its IOException still propagates and its keys,
		// port, name and error pass through to the fake object.
		var original = vpn.information();
		if(Boolean.getBoolean("nodal.fakeGraphData")) {
			// One fake object per interface name, so its counters keep growing across samples.
			var info = fakeInfo.get(vpn.interfaceName().get());
			if(info == null) {
				info = new VpnInterfaceInformation() {
					
					private long debugFakeTx;
					private long debugFakeRx;
					private long nextCycleChange;
					private long minCycleSpeed;
					private long maxCycleSpeed;
					private List<VpnPeerInformation> tempPeers = new ArrayList<>();
					private float asymRatio = 0.25f;

					// Every 5 to 65 seconds, picks new speed bounds, an rx-to-tx ratio between
					// 0.25 and 1, and a fresh set of peers.
					private void checkCycleChange() {
						var now = System.currentTimeMillis();
						if(nextCycleChange == 0 || now > nextCycleChange) {
							nextCycleChange = now + (long)(5000 + (Math.random() * 60000));
							
							// pc lies in [3, 10); the loop below adds one peer per step while pc
							// stays above zero, so pc 3.4 yields four peers.
							double pc = (Math.random() * 7) + 3;
							minCycleSpeed = (long) (5000 + (Math.random() * 2524000) * pc);
							maxCycleSpeed = (long) ((Math.random() * 7524000) * pc);
							
							asymRatio = 0.25f + (float)(Math.random() * 0.75f);

							tempPeers.clear();
							while(pc > 0) {
								var pk = Keys.genkey();
								tempPeers.add(new VpnPeerInformation() {
									
									@Override
									public long tx() {
										return 0;
									}
									
									@Override
									public long rx() {
										return 0;
									}
									
									@Override
									public Optional<InetSocketAddress> remoteAddress() {
										return Optional.empty();
									}
									
									@Override
									public String publicKey() {
										return pk.getBase64PublicKey();
									}

									public Optional<String> presharedKey() {
										return Optional.empty();
									}

									@Override
									public Instant lastHandshake() {
										return Instant.now();
									}
									
									public Optional<String> error() {
										return Optional.empty();
									}

									@Override
									public List<String> allowedIps() {
										return Collections.emptyList();
									}
								});
								pc -= 1;
							}
						}
					}
					
					@Override
					public long tx() {
						checkCycleChange();
						// Each call adds at least minCycleSpeed, so the value only grows, like a
						// cumulative counter.
						debugFakeTx += minCycleSpeed + ((long)(Math.random() * maxCycleSpeed));
						return debugFakeTx;
					}
					
					@Override
					public long rx() {
						checkCycleChange();
						// rx grows by the same kind of step, scaled by asymRatio.
						debugFakeRx = (long) (debugFakeRx + (asymRatio * (minCycleSpeed + ((long)(Math.random() * maxCycleSpeed)))));
						return debugFakeRx;
					}
					
					@Override
					public String publicKey() {
						return original.publicKey();
					}
					
					@Override
					public String privateKey() {
						return original.privateKey();
					}
					
					@Override
					public List<VpnPeerInformation> peers() {
						checkCycleChange();
						return tempPeers;
					}
					
					@Override
					public Optional<Integer> listenPort() {
						return original.listenPort();
					}
					
					@Override
					public Instant lastHandshake() {
						return original.lastHandshake();
					}
					
					@Override
					public String interfaceName() {
						return original.interfaceName();
					}
					
					@Override
					public Optional<Integer> fwmark() {
						return original.fwmark();
					}
					
					@Override
					public Optional<String> error() {
						return original.error();
					}
				};
				fakeInfo.put(vpn.interfaceName().get(), info);
			}
			return info;
		}
		else {
			return original;
		}
	}
	
	private final Map<String, VpnInterfaceInformation> fakeInfo = new HashMap<>();
	
	/**
	 * Stores each tenant's "*" total under the tenant name, feeding the system-tenant view and the
	 * global loggers.
	 */
	private void collectGlobalLive() {
		// Holding the summaries lock stops tenants being added mid-iteration; total() then locks
		// each tenant map for its own copy.
		synchronized(summaries) {
			summaries.forEach((ten, nwks) -> {
				tenantSummaries.put(ten.getName(),
						total(ten, nwks).get("*"));
			});
		}
	}

	private void collectGlobalPerMinuteUsage() {
		collectGlobalPerIntervalUsage(Duration.ofMinutes(1), previousGlobalPerMinuteSummaries, Resolution.MINUTE);
	}

	private void collectGlobalPerHourUsage() {
		collectGlobalPerIntervalUsage(Duration.ofHours(1), previousGlobalPerHourSummaries, Resolution.HOUR);
	}

	private void collectGlobalPerDayUsage() {
		collectGlobalPerIntervalUsage(Duration.ofDays(1), previousGlobalPerDaySummaries, Resolution.DAY);
	}
	
	/**
	 * Logs the system tenant's aggregate, where each tenant's "*" total counts as one item in
	 * collect.
	 */
	private void collectGlobalPerIntervalUsage(Duration duration, Map<String, NetworkSummary> previousMap, Resolution resolution) {
		// Only the cluster leader writes usage.
		if(clusterManager.isLeader()) {
			synchronized(previousMap) {
				var tenant = tenantService.getSystemTenant();
				collect(duration, resolution, tenant, tenantSummaries, previousMap);
			}
		}
		// As for a tenant's networks, this runs on every node, so the baseline for the next
		// interval is always the latest snapshot.
		synchronized(previousMap) {
			previousMap.clear();
			previousMap.putAll(tenantSummaries);
		}
	}
	
	private void collectPerMinuteUsage(NetworkStateService.InterfaceState state) {
		collectPerIntervalUsage(Duration.ofMinutes(1), previousPerMinuteSummaries, Resolution.MINUTE, state);
	}

	private void collectPerHourUsage(NetworkStateService.InterfaceState state) {
		collectPerIntervalUsage(Duration.ofHours(1), previousPerHourSummaries, Resolution.HOUR, state);
	}

	private void collectPerDayUsage(NetworkStateService.InterfaceState state) {
		collectPerIntervalUsage(Duration.ofDays(1), previousPerDaySummaries, Resolution.DAY, state);
	}
	
	/**
	 * Logs one tenant's interfaces at the given resolution against the previous pass's snapshot,
	 * then stores the current snapshot as the next baseline.
	 */
	private void collectPerIntervalUsage(Duration duration, Map<Tenant, Map<String,NetworkSummary>> summaryMap, Resolution resolution, NetworkStateService.InterfaceState state) {
		
		final Map<String, NetworkSummary> nwkSummaries;

		synchronized(summaries) {
			nwkSummaries = summaries.get(state.tenant());
			// With no live sample yet, the pass ends here and stores no baseline.
			if(nwkSummaries == null)
				return;
		}
		
		// Each network has its own timers, but a pass logs all the tenant's interfaces, so only the
		// timers of the tenant's first running network with timers log them and keep the baseline.
		if(new ArrayList<>(networkStateService.states()).stream().filter(s -> s.tenant().equals(state.tenant()) && networkTasks.containsKey(s.key()))
				.findFirst().filter(s -> s.key().equals(state.key())).isEmpty())
			return;
		
		if(clusterManager.isLeader()) {
			// Null on a tenant's first pass, so collect then treats every lastTx and lastRx as 0.
			var previousSummaries = summaryMap.get(state.tenant());
			// Usage is logged within the tenant's context, which try-with-resources closes.
			try(var ctx = tenantService.tenant(state.tenant())) {
				synchronized(nwkSummaries) {
					collect(duration, resolution, state.tenant(), nwkSummaries, previousSummaries);
				}
			}
		}
		synchronized(nwkSummaries) {
			// Stored as a copy, because collectLive keeps replacing entries in the live map.
			summaryMap.put(state.tenant(), new HashMap<>(nwkSummaries));
		}
	}

	/**
	 * Per interface, logs active count, counters and per-second rate against the baseline: per
	 * minute, tx 1,600,000 over a baseline of 1,000,000 gives TX_BPS 600,000 / 60 = 10,000.
	 */
	private void collect(Duration duration, Resolution resolution, Tenant tenant, Map<String, NetworkSummary> nwkSummaries,
			Map<String, NetworkSummary> previousSummaries) {
		var totalTx = new AtomicLong();
		var totalRx = new AtomicLong();
		var totalLastTx = new AtomicLong();
		var totalLastRx = new AtomicLong();
		var totalActive = new AtomicLong();
		nwkSummaries.forEach((k,v) -> {
			var lastSummary = previousSummaries == null ? null : previousSummaries.get(k);
			var lastTx = lastSummary == null ? 0 : lastSummary.tx;
			var lastRx = lastSummary ==  null ? 0 : lastSummary.rx;
			var summary = new NetworkSummary(tenant, v.active(), v.tx(), v.rx(), lastTx, lastRx);
			usageService.log(summary.active, VPN_PREFIX, resolution.name(), k, ACTIVE);
			usageService.log(summary.tx, VPN_PREFIX, resolution.name(), k, TX);
			usageService.log(summary.rx, VPN_PREFIX, resolution.name(), k, RX);
			usageService.log(summary.txBps / duration.toSeconds(), VPN_PREFIX, resolution.name(), k, TX_BPS);
			usageService.log(summary.rxBps / duration.toSeconds(), VPN_PREFIX, resolution.name(), k, RX_BPS);
			totalActive.addAndGet(summary.active);
			totalTx.addAndGet(summary.tx);
			totalRx.addAndGet(summary.rx);
			totalLastTx.addAndGet(summary.lastTx);
			totalLastRx.addAndGet(summary.lastRx);
		});
		usageService.log(totalActive.get(), VPN_PREFIX, resolution.name(), "*", ACTIVE);
		usageService.log(totalTx.get(), VPN_PREFIX, resolution.name(), "*", TX);
		usageService.log(totalRx.get(), VPN_PREFIX, resolution.name(), "*", RX);
		
		// The "*" rate is averaged over entries, with at least 1 so an empty map divides by the
		// duration alone: two networks with a combined delta of 120,000 in a minute give 120,000 /
		// (60 × 2) = 1,000.
		var items = Math.max(1, nwkSummaries.size());
		usageService.log((totalTx.get() - totalLastTx.get()) / (duration.toSeconds() * items), VPN_PREFIX, resolution.name(), "*", TX_BPS);
		usageService.log((totalRx.get() - totalLastRx.get()) / (duration.toSeconds() * items), VPN_PREFIX, resolution.name(), "*", RX_BPS);
	}

	/**
	 * Returns a copy with an added "*" entry in which tx, rx and their last values are averaged
	 * over the entries and active is summed: tx 100 and 300 with active 2 and 3 give "*" tx 200
	 * and active 5.
	 */
	private Map<String, NetworkSummary> total(Tenant tenant, Map<String, NetworkSummary> sum) {
		var m = new LinkedHashMap<String, NetworkSummary>();
		// The copy is taken under the map's lock, as the live sampling writes the map.
		synchronized(sum) {
			m.putAll(sum);
		}
		var tx = 0l;
		var rx = 0l;
		var lastTx = 0l;
		var lastRx = 0l;
		var active = 0;
		for(var en : m.entrySet()) {
			tx += en.getValue().tx;
			rx += en.getValue().rx;
			lastTx += en.getValue().lastTx;
			lastRx += en.getValue().lastRx;
			active += en.getValue().active;
		}
		// At least 1, so an empty map yields an all-zero "*" entry instead of dividing by zero.
		var items = Math.max(1, m.size());
		// Built with the short constructor, so the "*" txBps is the averaged tx minus the averaged
		// lastTx.
		m.put("*", new NetworkSummary(tenant, active, tx / items, rx / items, lastTx / items, lastRx / items));
		return m;
	}
	
	/**
	 * txBps and rxBps are plain differences between two samples, tx - lastTx and rx - lastRx;
	 * nothing here divides them by time.
	 */
	public record NetworkSummary(Tenant tenant, int active, long tx, long rx, long lastTx, long lastRx, long txBps, long rxBps) {
	
		NetworkSummary(Tenant tenant, int active, long tx, long rx, long lastTx, long lastRx) {
			this(tenant, active, tx, rx, lastTx, lastRx, tx - lastTx, rx - lastRx);
		}
	}
}
