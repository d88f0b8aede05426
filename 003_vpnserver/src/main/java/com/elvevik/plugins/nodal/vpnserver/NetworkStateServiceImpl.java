/*
 * Holds per-network runtime state in a synchronized map keyed by Network. newState stores or
 * replaces the entry, and remove takes it out and cancels its scheduled task. A network counts as
 * active only if it has a state whose VPN reports started.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.tenant.Tenant;
import com.elvevik.nodal.core.lib.Vpn;
import com.elvevik.plugins.nodal.vpnserver.ip.IpAddressPool;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class NetworkStateServiceImpl implements NetworkStateService {

	private static Logger LOG = LoggerFactory.getLogger(NetworkStateServiceImpl.class);

	/**
	 * Lookups depend on Network's equals and hashCode. The synchronized wrapper guards single
	 * calls only.
	 */
	private final Map<Network,InterfaceState> networksToState = Collections.synchronizedMap(new HashMap<>());

	@Override
	public InterfaceState get(Network network) {
		return networksToState.get(network);
	}
	
	@Override
	public boolean isActive(Network network) {
		var state = networksToState.get(network);
		if(Objects.nonNull(state)) {
			return state.vpn().started();
		}
		return false;
	}

	@Override
	public Collection<InterfaceState> states() {
		// Returns the live values view, and iteration over it must synchronize on the map.
		return networksToState.values();
	}
	
	@Override
	public InterfaceState newState(Tenant tenant, Network net, Vpn vpn, IpAddressPool<?, ?> pool, ScheduledFuture<?> task) {
		var st =  new InterfaceState(tenant, net, vpn, pool, task);
		// Any earlier state for the same network is overwritten, and its task is not cancelled
		// here.
		networksToState.put(net, st);
		return st;
	}
	
	@Override
	public void remove(Network network) {
		var istate = networksToState.remove(network);
		if(istate != null) {
			LOG.info("Cancelling momnitoring task for {}", network.getName());
			// cancel(true) interrupts the task if it is currently running.
			istate.task().cancel(true);
		}
	}
}
