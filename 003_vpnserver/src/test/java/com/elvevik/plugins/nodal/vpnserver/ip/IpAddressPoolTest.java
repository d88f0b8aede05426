/*
 * Tests the address pool that IpUtils.from builds from a CIDR or a range string: how it leases,
 * reserves, renews and releases addresses. Each test starts from a fresh pool, so no state is
 * shared between them. Leases are looked up by identifier through get, and the tests check that
 * lookups return the very lease object the pool handed out. Together they pin down which addresses
 * a pool may hand out: never a network or broadcast address, never a reserved one and never one
 * already taken.
 */
package com.elvevik.plugins.nodal.vpnserver.ip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.plugins.nodal.vpnserver.Network;
import com.elvevik.plugins.nodal.vpnserver.PoolType;

import java.time.Duration;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class IpAddressPoolTest {

	/**
	 * Lease length passed to every call; no test here checks expiry, so any positive duration
	 * would do.
	 */
	private static final Duration DAY = Duration.ofDays(1);

	@Test
	void leasesUsableAddressesUntilExhausted() {
		// A /29 has six usable addresses, .1 to .6.
		var pool = IpUtils.from("10.0.0.0/29");
		// A set of address strings, so a duplicate lease would leave fewer than six entries and
		// fail the count below.
		var leased = new HashSet<String>();
		for (var i = 0; i < 6; i++) {
			var lease = pool.newLease("dev" + i, "client", DAY);
			assertEquals("dev" + i, lease.identifier());
			assertSame(lease, pool.get("dev" + i));
			leased.add(lease.ipAddress().toString());
		}
		assertEquals(6, leased.size());
		// The pattern allows only .1 to .6, which rules out the network address .0 and the
		// broadcast address .7.
		assertTrue(leased.stream().allMatch(ip -> ip.matches("10\\.0\\.0\\.[1-6]")));

		// The last free address is leased like any other; after that nothing is left.
		assertThrows(IllegalStateException.class, () -> pool.newLease("dev6", "client", DAY));
	}

	@Test
	void reservationsAreKeptOutOfLeasesAndReturnedForTheirIdentifier() {
		var pool = IpUtils.from("10.0.0.0/29");
		var site = pool.reserveAddress("10.0.0.3", "site1", "site");

		assertSame(site, pool.get("site1"));
		// Asking for a lease or a renewal under a reserved identifier gives back the reservation
		// itself, even when the renewal names another address (.5).
		assertSame(site, pool.newLease("site1", "site", DAY));
		assertSame(site, pool.renewLease("10.0.0.5", "site1", "site", DAY));
		assertFalse(pool.getAvailableAddresses().stream().anyMatch(ip -> ip.toString().equals("10.0.0.3")));
		// Six usable addresses minus the reserved .3 leaves five, so after these four leases
		// exactly one free address remains for the last step.
		for (var i = 0; i < 4; i++)
			assertFalse(pool.newLease("dev" + i, "client", DAY).ipAddress().toString().equals("10.0.0.3"));

		assertThrows(IllegalArgumentException.class, () -> pool.reserveAddress("10.0.0.3", "site2", "site"));
		assertThrows(IllegalArgumentException.class, () -> pool.reserveAddress("10.0.0.0", "site2", "site"));
		assertThrows(IllegalArgumentException.class, () -> pool.reserveAddress("10.0.0.7", "site2", "site"));
		assertThrows(IllegalArgumentException.class, () -> pool.reserveAddress("10.0.1.1", "site2", "site"));
		// The one remaining free address can still be reserved, so a reservation may use up the
		// pool.
		var last = pool.getAvailableAddresses().iterator().next().toString();
		assertEquals(last, pool.reserveAddress(last, "site2", "site").ipAddress().toString());
	}

	@Test
	void renewKeepsAnAddressAndReleaseFreesIt() {
		var pool = IpUtils.from("10.0.0.0/24");
		// Renewing an address that was never leased grants exactly that address to the identifier.
		var lease = pool.renewLease("10.0.0.40", "dev1", "client", DAY);
		assertEquals("10.0.0.40", lease.ipAddress().toString());
		assertSame(lease, pool.get("dev1"));

		// The address is taken, and so is the identifier.
		assertThrows(IllegalArgumentException.class, () -> pool.renewLease("10.0.0.40", "dev2", "client", DAY));
		assertThrows(IllegalArgumentException.class, () -> pool.renewLease("10.0.0.41", "dev1", "client", DAY));
		// validateAddress rejects an address that is already leased.
		assertThrows(IllegalArgumentException.class, () -> pool.validateAddress("10.0.0.40"));

		pool.release(lease);
		assertNull(pool.get("dev1"));
		// After the release, the same address can go to a different identifier.
		assertEquals("10.0.0.40", pool.renewLease("10.0.0.40", "dev2", "client", DAY).ipAddress().toString());
	}

	@Test
	void poolFollowsTheNetworksCidrOrRange() {
		// Both a CIDR and a range are set, so that only the pool type decides which one
		// getPoolRange returns.
		var network = new Network();
		network.setPoolType(PoolType.CIDR);
		network.setCidr("172.16.0.0/24");
		network.setRangeStart("172.16.1.10");
		network.setRangeEnd("172.16.1.12");

		var cidr = IpUtils.from(network.getPoolRange());
		assertEquals("172.16.0.0", cidr.getNetworkAddress().toString());
		assertEquals("172.16.0.255", cidr.getBroadcastAddress().toString());

		// A range's first and last addresses are not handed out either, so 172.16.1.10-12 leases only .11.
		network.setPoolType(PoolType.RANGE);
		// For a range pool, the range's first and last addresses take the places of the network
		// and broadcast addresses.
		var range = IpUtils.from(network.getPoolRange());
		assertEquals("172.16.1.10", range.getNetworkAddress().toString());
		assertEquals("172.16.1.12", range.getBroadcastAddress().toString());
		assertEquals("172.16.1.11", range.getAvailableAddresses().iterator().next().toString());

		network.setPoolType(PoolType.CIDR);
		// An IPv6 /120 leases addresses in the same way, here under fd00::.
		network.setCidr("fd00::/120");
		var v6 = IpUtils.from(network.getPoolRange());
		assertTrue(v6.newLease("dev1", "client", DAY).ipAddress().toString().startsWith("fd00::"));
	}
}
