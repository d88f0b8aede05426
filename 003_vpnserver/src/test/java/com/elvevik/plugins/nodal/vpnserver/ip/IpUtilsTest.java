/*
 * Tests the static helpers of IpUtils for IPv4 and IPv6: parsing into address types, telling the
 * two families apart, adding and stripping prefixes and interface suffixes, checking range
 * membership, and reducing a list of addresses and networks.
 */
package com.elvevik.plugins.nodal.vpnserver.ip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.nodal.core.lib.ipmath.Ipv4;
import com.elvevik.nodal.core.lib.ipmath.Ipv6;

import java.util.List;

import org.junit.jupiter.api.Test;

class IpUtilsTest {

	@Test
	void parsesAndTellsFamiliesApart() {
		assertTrue(IpUtils.of("10.1.2.3") instanceof Ipv4);
		assertTrue(IpUtils.of("fd00::1") instanceof Ipv6);
		// The exception's message is the rejected input itself.
		assertEquals("not-an-ip", assertThrows(IllegalArgumentException.class, () -> IpUtils.of("not-an-ip")).getMessage());
		assertTrue(IpUtils.four("10.1.2.3"));
		assertFalse(IpUtils.four("fd00::1"));
		assertTrue(IpUtils.six("fd00::1"));
		assertFalse(IpUtils.six("10.1.2.3"));
	}

	@Test
	void prefixesAndSuffixes() {
		assertEquals("10.1.2.3/32", IpUtils.addPrefixIfMissing("10.1.2.3"));
		assertEquals("fd00::1/128", IpUtils.addPrefixIfMissing("fd00::1"));
		assertEquals("10.0.0.0/8", IpUtils.addPrefixIfMissing("10.0.0.0/8"));
		// Text that is not an address comes back unchanged instead of getting a prefix.
		assertEquals("vpn.example", IpUtils.addPrefixIfMissing("vpn.example"));
		// The zone suffix after '%' is removed.
		assertEquals("fe80::1", IpUtils.removeInterfaceIfPresent("fe80::1%eth0"));
		assertEquals("10.0.0.0", IpUtils.removePrefixIfPresent("10.0.0.0/8"));
		assertEquals(8, IpUtils.getPrefix("10.0.0.0/8"));
		// An address with no prefix gives 0, not 32.
		assertEquals(0, IpUtils.getPrefix("10.0.0.1"));
	}

	@Test
	void inRangeForCidrsAndRanges() {
		assertTrue(IpUtils.inRange("10.8.0.0/24", "10.8.0.200"));
		assertFalse(IpUtils.inRange("10.8.0.0/24", "10.8.1.1"));
		// Ranges are written as start-end; .21, one past the end, is outside.
		assertTrue(IpUtils.inRange("10.8.0.10-10.8.0.20", "10.8.0.15"));
		assertFalse(IpUtils.inRange("10.8.0.10-10.8.0.20", "10.8.0.21"));
		assertTrue(IpUtils.inRange("fd00::/64", "fd00::9"));
		assertFalse(IpUtils.inRange("fd00::/64", "fd01::9"));
	}

	@Test
	void optimizeDropsCoveredEntriesAndNonAddressesAndPutsIpv4First() {
		var optimized = IpUtils.optimizeIps("fd00::1", "10.1.2.3", "10.0.0.0/8", "fd00::/64", "192.168.1.0/24",
				"192.168.1.7", "vpn.example");
		assertEquals(List.of("10.0.0.0/8", "192.168.1.0/24", "fd00::/64"), List.copyOf(optimized));
		// With no covering network, both single addresses are kept, and IPv4 still comes first
		// even though it was given second.
		assertEquals(List.of("10.1.2.3", "fd00::1"), List.copyOf(IpUtils.optimizeIps("fd00::1", "10.1.2.3")));
	}
}
