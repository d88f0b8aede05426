/*
 * Contract for tracking each running network's tenant, VPN, address pool and scheduled task as one
 * InterfaceState per Network.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.tenant.Tenant;
import com.elvevik.nodal.core.lib.Vpn;
import com.elvevik.plugins.nodal.vpnserver.ip.IpAddressPool;

import java.util.Collection;
import java.util.concurrent.ScheduledFuture;

public interface NetworkStateService {

	boolean isActive(Network network);

	InterfaceState get(Network network);

	Collection<InterfaceState> states();

	InterfaceState newState(Tenant tenant, Network network, Vpn vpn, IpAddressPool<?, ?> pool, ScheduledFuture<?> task);

	void remove(Network network);

	public record InterfaceState(Tenant tenant, Network network,  Vpn vpn,
			IpAddressPool<?,?> pool, ScheduledFuture<?> task) {
		/**
		 * Joins the tenant UUID and the network name with a slash. For example, tenant uuid abc
		 * and network wg0 give abc/wg0.
		 */
		public String key() {
			return tenant.getUuid() + "/" + network.getName();
		}
	}
}
