/*
 * Checks how ConfigurationChanges turns the differences between an old and a new network or client
 * into a set of change types, which can also be filtered by target. Each test compares plain model
 * objects with no server.
 */
package com.elvevik.plugins.nodal.vpnserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.plugins.nodal.vpnserver.ConfigurationChanges.Target;
import com.elvevik.plugins.nodal.vpnserver.ConfigurationChanges.Type;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ConfigurationChangesTest {

	/**
	 * This is the baseline network; each test changes a copy of it.
	 */
	private static Network network() {
		var network = new Network();
		network.setName("office");
		network.setIface("office");
		network.setCidr("10.8.0.0/24");
		network.setBindPort(51820);
		network.setPublicKey("pub");
		network.setPrivateKey("priv");
		network.setDnsAddresses(List.of("10.8.0.1"));
		return network;
	}

	@Test
	void networkChangesMapToTheirTypesAndTargets() {
		var cs = new ConfigurationChanges();
		// Two equal networks give no changes.
		cs.interfaceChanged(network(), network());
		assertTrue(cs.changes().isEmpty());

		var changed = network();
		changed.setCidr("10.9.0.0/24");
		changed.setBindPort(51821);
		changed.setPrivateKey("other");
		changed.setDnsAddresses(List.of("10.8.0.2"));
		changed.setNatType(NATType.ROUTED);
		cs.interfaceChanged(network(), changed);
		// Five changed fields yield five types, and asking by target returns only the types that
		// belong to that target.
		assertEquals(Set.of(Type.IP, Type.IFACE, Type.PUBLIC_KEY, Type.DNS, Type.NAT), cs.changes());
		assertEquals(Set.of(Type.NAT), cs.changes(Target.INTERFACE));
		assertEquals(Set.of(Type.IP), cs.changes(Target.LOCAL_PEER));
		assertEquals(Set.of(Type.DNS), cs.changes(Target.REMOTE));

		// Without a running state there is nothing to compare with, so everything set counts as changed.
		var fresh = new ConfigurationChanges();
		fresh.interfaceChanged(null, network());
		assertTrue(fresh.changes().containsAll(Set.of(Type.ENABLED, Type.IP, Type.IFACE, Type.DNS)));
	}

	/**
	 * Fields of a subtype are compared only when both clients are of the same class; a client of
	 * another type gives no changes.
	 */
	@Test
	void clientChangesCompareSubtypeFieldsOnlyBetweenLikeClients() {
		var was = new Site2SiteNetworkClient();
		var now = new Site2SiteNetworkClient();
		now.setReserveAddress("10.8.0.9");
		now.setSharedRoutes(List.of("192.168.10.0/24"));
		now.setKeepAlive(10);
		var cs = new ConfigurationChanges();
		cs.configurationChanged(was, now);
		assertEquals(Set.of(Type.IP, Type.SITE_ROUTES, Type.KEEPALIVE), cs.changes());

		cs = new ConfigurationChanges();
		cs.configurationChanged(new LogonBoxNetworkClient(), was);
		assertTrue(cs.changes().isEmpty());

		var timed = new TimedNetworkClient();
		timed.setUnit(TimeUnit.DAYS);
		timed.setDuration(2);
		timed.setRouteAll(true);
		cs = new ConfigurationChanges();
		cs.configurationChanged(new TimedNetworkClient(), timed);
		// Changing the unit and duration shows as EXPIRY, and routing everything shows as
		// ALLOWED_IPS.
		assertEquals(Set.of(Type.EXPIRY, Type.ALLOWED_IPS), cs.changes());
	}
}
