/*
 * Hands out addresses from one IPv4 or IPv6 range as timed leases or permanent reservations. The
 * range's first address is the network address and its last is the broadcast address, and neither
 * is ever handed out. Instead of holding every free address, the pool keeps a small free set that
 * generateAddresses tops up to ten after each allocation, scanning upward from the first usable
 * address. cleanupLeases returns expired timed leases to that set, and all of renewLease, newLease
 * and get check permanent reservations by identifier before timed leases.
 */
package com.elvevik.plugins.nodal.vpnserver.ip;

import com.elvevik.nodal.core.lib.ipmath.AbstractIp;
import com.elvevik.nodal.core.lib.ipmath.AbstractIpRange;
import com.elvevik.nodal.core.lib.ipmath.Ipv4;
import com.elvevik.nodal.core.lib.ipmath.Ipv6;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * An IP address pool will keep track of allocations and reservations
 * within a range.
 *
 * @param <C> address type
 * @param <R> range type
 */
public class IpAddressPool<C extends AbstractIp<C, R>, R extends AbstractIpRange<C, R>> {

	/**
	 * Demo: a /29 has eight addresses, and only the six between .128 and .135 are listed; a /124
	 * has sixteen, but only ten are listed because of the free-set cap.
	 */
	public static void main(String[] args) {

		{
			var office = IpUtils.from("203.0.113.128/29");
			System.out.println("Network Address: " + office.getNetworkAddress().toString());
			System.out.println("Broadcast Address: " + office.getBroadcastAddress().toString());
			System.out.println("Total Addresses: " + office.getTotalAddressCount().toString());
			// The collect only forces the stream, so that peek prints each free address.
			office.getAvailableAddresses().stream().peek(System.out::println).collect(Collectors.toList());
			office.newLease("key1", "client", Duration.ofDays(1));
			office.newLease("key2", "client", Duration.ofDays(1));
		}
		
		{
			var v6 = IpUtils.from("2001:db8::/124");
			System.out.println("Network Address: " + v6.getNetworkAddress().toString());
			System.out.println("Broadcast Address: " + v6.getBroadcastAddress().toString());
			System.out.println("Total Addresses: " + v6.getTotalAddressCount().toString());
			v6.getAvailableAddresses().stream().peek(System.out::println).collect(Collectors.toList());
			
		}
	}

	private final R range;

	/**
	 * Timed leases by address, with leaseByIdentifier mirroring the same leases by holder; both
	 * maps are updated together.
	 */
	private final Map<C, IpLease<C>> currentLeases = new HashMap<>();
	private final Map<String, IpLease<C>> leaseByIdentifier = new HashMap<>();
	/**
	 * Permanent reservations indexed two ways, by identifier for lookups and by address for the
	 * taken check.
	 */
	private final Map<String, IpLease<C>> permanentReservations = new HashMap<>();
	private final Map<C, IpLease<C>> permanentReservationsByIp = new HashMap<>();
	private final C networkAddress;
	private final C broadcastAddress;
	/**
	 * The free set that newLease draws from; it is topped up to ten, and cleanupLeases can push it
	 * past ten.
	 */
	private final Set<C> availableIps = new HashSet<>();

	/**
	 * The constructor fails when the range's start address has no successor, and it fills the free
	 * set at once.
	 */
	IpAddressPool(R range) {
		this.range = range;
		networkAddress = range.start();
		broadcastAddress = range.end();
		if (!networkAddress.hasNext()) {
			throw new IllegalArgumentException(
					String.format("Range %s does not have an available IP address!", range));
		}
		generateAddresses();
	}

	public Set<C> getAvailableAddresses() {
		return Collections.unmodifiableSet(availableIps);
	}

	public C getBroadcastAddress() {
		return broadcastAddress;
	}

	public C getNetworkAddress() {
		return networkAddress;
	}

	public R getRange() {
		return range;
	}
	
	/**
	 * Returns range.size() cast to Comparable, so the caller decides how to read the count.
	 */
	public Comparable<?> getTotalAddressCount() {
		return (Comparable<?>) range.size();
	}

	/**
	 * A reserved identifier gets its reservation back, and address is ignored. Expired leases are
	 * cleaned up before validation, so a lapsed lease blocks neither its address nor its identifier.
	 */
	public IpLease<C> renewLease(String address, String identifier, String info, Duration duration) {
		if (permanentReservations.containsKey(identifier)) {
			return permanentReservations.get(identifier);
		}

		cleanupLeases();

		var ip = validateAddress(address);
		// An identifier holds one timed lease at a time; the address is checked first, so asking
		// for an address you already hold fails as "currently leased".
		if (leaseByIdentifier.containsKey(identifier)) {
			throw new IllegalArgumentException(MessageFormat.format("Identifier {0} already leased.", identifier));
		}

		var lease = new IpLease<C>(ip, Instant.now(), duration, info, identifier);
		currentLeases.put(ip, lease);
		leaseByIdentifier.put(identifier, lease);

		// The address may not be in the free set; removing it either way keeps the set and the
		// lease maps disjoint before the top-up.
		availableIps.remove(ip);
		generateAddresses();

		return lease;
	}

	public IpLease<C> newLease(String identifier, String info, Duration duration) {

		if (permanentReservations.containsKey(identifier)) {
			return permanentReservations.get(identifier);
		}

		cleanupLeases();

		// Checked after cleanup, so an expired lease can still free an address for this call.
		if (availableIps.isEmpty()) {
			throw new IllegalStateException("There are no more available IP addresses to lease");
		}

		// HashSet order decides which address is picked, so it is not necessarily the lowest free
		// one.
		var it = availableIps.iterator();
		var ip = it.next();
		it.remove();

		var lease = new IpLease<C>(ip, Instant.now(), duration, info, identifier);
		currentLeases.put(ip, lease);
		leaseByIdentifier.put(identifier, lease);

		generateAddresses();

		return lease;
	}

	/**
	 * Acts only on a current timed lease, and removes the identifier entry only when it maps to
	 * this same lease. The freed address is not put back directly; a later generateAddresses scan
	 * finds it again. Permanent reservations are never released here.
	 */
	public void release(IpLease<?> lease) {
		if (currentLeases.containsValue(lease)) {
			currentLeases.remove(lease.ipAddress());
			leaseByIdentifier.remove(lease.identifier(), lease);
		}
	}

	/**
	 * A reservation shadows any timed lease held under the same identifier.
	 */
	public IpLease<C> get(String identifier) {
		if(permanentReservations.containsKey(identifier))
			return permanentReservations.get(identifier);
		return leaseByIdentifier.get(identifier);
	}

	public IpLease<C> reserveAddress(String address, String identifier, String info) {
		var ip = validateAddress(address);

		// Reservations use a zero duration, but they are never stored in currentLeases, so
		// cleanupLeases never expires them.
		var lease = new IpLease<C>(ip, Instant.now(), Duration.ZERO, info, identifier);
		permanentReservations.put(identifier, lease);
		permanentReservationsByIp.put(ip, lease);

		// Top up only when the address came out of the free set, because otherwise the set's size
		// has not changed.
		if (availableIps.contains(ip)) {
			availableIps.remove(ip);
			generateAddresses();
		}

		return lease;
	}

	public C validateAddress(String address) {
		return validateAddress(parse(address));
	}

	private void cleanupLeases() {
		// The loop walks a copy of the values so the maps can be changed during the walk; a lease
		// taken at time T for one day is freed on the first call after T plus 24 hours.
		for (var leaseIt = new ArrayList<>(currentLeases.values()).iterator(); leaseIt.hasNext();) {
			var lease = leaseIt.next();
			if (lease.leased().plus(lease.duration()).isBefore(Instant.now())) {
				currentLeases.remove(lease.ipAddress());
				leaseByIdentifier.remove(lease.identifier(), lease);
				availableIps.add(lease.ipAddress());
			}
		}
	}

	private void generateAddresses() {
		// Each scan restarts at the first address after the network address, so its cost grows
		// with the number of taken addresses below the free ones.
		var ip = networkAddress.next();
		// Keep up to 10 free addresses ready, skipping taken ones and the broadcast address
		while (availableIps.size() < 10) {
			if(!availableIps.contains(ip) && !isLeased(ip) && !broadcastAddress.equals(ip)) {
				// A free address outside the range ends the scan; so does a taken address or the
				// broadcast address that has no successor.
				if(range.contains(ip)) {
					availableIps.add(ip);
					ip = ip.next();
					continue;
				}
			} else if(ip.hasNext()) {
				ip = ip.next();
				continue;
			}
			break;
		}
		// Clean up any expired leases
		cleanupLeases();

		// Thrown only for a range with no usable address. A lease or reservation that has just
		// taken the last free address stands, and the next newLease reports the pool empty.
		if (availableIps.isEmpty() && currentLeases.isEmpty() && permanentReservations.isEmpty()) {
			throw new IllegalStateException(
					"Exhausted all possible IP addresses through permantent or current leases");
		}
	}

	/**
	 * Both permanent reservations and unexpired timed leases count as taken.
	 */
	private boolean isLeased(C ip) {
		return permanentReservationsByIp.containsKey(ip) || currentLeases.containsKey(ip);
	}
	
	/**
	 * IPv4 parsing is tried first, and IPv6 only when IPv4 parsing throws; a string that fits
	 * neither throws from Ipv6.parse.
	 */
	@SuppressWarnings("unchecked")
	private C parse(String address) {
		try {
			return (C) Ipv4.parse(address);
		}
		catch(IllegalArgumentException iae) {
			return (C) Ipv6.parse(address);
		}
	}

	private C validateAddress(C ip) {
		// This class test rejects an address of the other family, for example an IPv4 address in
		// an IPv6 pool, before any range check.
		if (!networkAddress.getClass().isInstance(ip) || !range.contains(ip)) {
			throw new IllegalArgumentException(String.format("%s is not a part of %s", ip.toString(), range.toString()));
		}
		if (networkAddress.equals(ip)) {
			throw new IllegalArgumentException(
					String.format("%s is not a usable IP address", networkAddress.toString()));
		}
		if (broadcastAddress.equals(ip)) {
			throw new IllegalArgumentException(
					String.format("%s is not a usable IP address", broadcastAddress.toString()));
		}

		var lease = currentLeases.get(ip);
		if (Objects.nonNull(lease)) {
			throw new IllegalArgumentException(
					String.format("%s is currently leased by %s", ip.toString(), lease.identifier()));
		}

		lease = permanentReservationsByIp.get(ip);
		if (Objects.nonNull(lease)) {
			throw new IllegalArgumentException(
					String.format("%s is permanently leased by %s", ip.toString(), lease.identifier()));
		}
		return ip;
	}
}
