/*
 * Parses, classifies and normalises IPv4 and IPv6 address strings that may carry a "/prefix" or a
 * "%interface" suffix, always trying Ipv4 parsing first and then Ipv6. The strip and add-prefix
 * helpers feed the extract and optimise methods. optimizeIps splits a set by family and drops each
 * entry that overlaps a strictly larger range, returning the original strings in insertion order.
 */
package com.elvevik.plugins.nodal.vpnserver.ip;

import com.elvevik.nodal.core.lib.ipmath.AbstractIp;
import com.elvevik.nodal.core.lib.ipmath.Ipv4;
import com.elvevik.nodal.core.lib.ipmath.Ipv4Range;
import com.elvevik.nodal.core.lib.ipmath.Ipv6;
import com.elvevik.nodal.core.lib.ipmath.Ipv6Range;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class IpUtils {
	
	/**
	 * Any exception from the IPv4 parse leads to the IPv6 attempt. If both fail, the input string
	 * becomes the exception message.
	 */
	public static AbstractIp<?, ?> of(String ip) {
		try {
			return Ipv4.of(ip);
		}
		catch(Exception e) {
			try {
				return Ipv6.of(ip);
			}
			catch(Exception e2) {
				throw new IllegalArgumentException(ip);
			}
		}
	}
	
	public static String addPrefixIfMissing(String ip) {
		if(!ip.contains("/")) {
			try {
				Ipv4.of(ip);
				return ip + "/32";
			}
			catch(Exception e) {
				try {
					Ipv6.of(ip);
					return ip + "/128";
				}
				catch(Exception ex) {
					return ip;
				}
			}
		}
		return ip;
	}
	
	/**
	 * Only an IllegalArgumentException from the IPv4 parse leads to the IPv6 check, and an IPv6
	 * failure reaches the caller.
	 */
	public static boolean inRange(String range, String address) {
		try {
			return Ipv4Range.parse(range).contains(Ipv4.of(address));
		} catch (IllegalArgumentException e) {
			return Ipv6Range.parse(range).contains(Ipv6.of(address));
		}
	}

	public static Set<String> extractIpv4(Set<String> ips) {
		LinkedHashSet<String> ipv4 = new LinkedHashSet<>();
		for(String ip : ips) {
			try {
				Ipv4.of(removePrefixIfPresent(removeInterfaceIfPresent(ip)));
				ipv4.add(ip);
			}
			catch(IllegalArgumentException iae) {
				// Not IPv4
			}
		}
		return ipv4;
	}
	
	public static Set<String> extractIpv6(Set<String> ips) {
		LinkedHashSet<String> ipv6 = new LinkedHashSet<>();
		for(String ip : ips) {
			try {
				Ipv6.of(removePrefixIfPresent(removeInterfaceIfPresent(ip)));
				ipv6.add(ip);
			}
			catch(IllegalArgumentException iae) {
				// Not IPv6
			}
		}
		return ipv6;
	}

	
	/**
	 * This method removes any addresses and networks that are
	 * contained within a network from the list.
	 */
	public static Set<String> optimizeIps(Set<String> allowedIps) {
		LinkedHashSet<String> all = new LinkedHashSet<>();
		// IPv4 results come first, and entries of neither family are dropped.
		all.addAll(optimizeIpv4Ips(extractIpv4(allowedIps)));
		all.addAll(optimizeIpv6Ips(extractIpv6(allowedIps)));
		return all;
	}
	
	public static Set<String> optimizeIps(String... allowedIps) {
		return optimizeIps(new LinkedHashSet<>(Arrays.asList(allowedIps)));
	}
	
	public static Set<String> optimizeIpv4Ips(Set<String> allowedIps) {	
		
		LinkedHashSet<String> done = new LinkedHashSet<>();
		LinkedHashSet<String> todo = new LinkedHashSet<>(allowedIps);
		
		for(String ip : allowedIps) {
			
			String pIp = removeInterfaceIfPresent(ip);

			pIp = addPrefixIfMissing(pIp);
			
			boolean covered = false;
			
			for(String other : todo) {
				
				String pOther = removeInterfaceIfPresent(other);
					
				pOther = addPrefixIfMissing(pOther);
				
				if(!pOther.equals(pIp)) {
				
					Ipv4Range ipRange = Ipv4Range.parse(pIp);
					Ipv4Range otherRange = Ipv4Range.parse(pOther);
					
					if(otherRange.overlaps(ipRange)) { 
						if(otherRange.size() > ipRange.size()) 
							covered = true;
					}
					
				}
				
			}
			
			if(!covered) {
				done.add(ip);
			}
		}
		
		return done;
	}
	
	/**
	 * Same rule as the IPv4 version, with sizes compared through compareTo.
	 */
	public static Set<String> optimizeIpv6Ips(Set<String> allowedIps) {	
		
		LinkedHashSet<String> done = new LinkedHashSet<>();
		LinkedHashSet<String> todo = new LinkedHashSet<>(allowedIps);
		
		for(String ip : allowedIps) {
			
			String pIp = removeInterfaceIfPresent(ip);

			pIp = addPrefixIfMissing(pIp);
			
			boolean covered = false;
			
			for(String other : todo) {
								
				String pOther = removeInterfaceIfPresent(other);
				
				pOther = addPrefixIfMissing(pOther);
				
				if(!pOther.equals(pIp)) {
				
					Ipv6Range ipRange = Ipv6Range.parse(pIp);
					Ipv6Range otherRange = Ipv6Range.parse(pOther);
					
					if(otherRange.overlaps(ipRange)) { 
						if(otherRange.size().compareTo(ipRange.size()) > 0) 
							covered = true;
					}
					
				}
				
			}
			
			if(!covered) {
				done.add(ip);
			}
		}
		
		return done;
	}
	
	public static boolean four(String addr) {
        try {
            Ipv4.of(addr);
            return true;
        } catch (IllegalArgumentException e) {
        }
        return false;

	}
	
	public static boolean six(String addr) {
        try {
            Ipv6.of(addr);
            return true;
        } catch (IllegalArgumentException e) {
        }
        return false;
	}

	public static String removeInterfaceIfPresent(String ip) {
		if(ip.contains("%")) {
			return ip.substring(0, ip.indexOf('%'));
		}
		return ip;
	}

	public static String removePrefixIfPresent(String ip) {
		if(ip.contains("/")) {
			return ip.substring(0, ip.indexOf('/'));
		}
		return ip;
	}

	private IpUtils() {}

	public static int getPrefix(String ip) {
		int idx = ip.indexOf('/');
		return idx == -1 ? 0 : Integer.parseInt(ip.substring(idx + 1));
	}

	/**
	 * Builds a pool over the parsed range and tries IPv6 only after an IllegalArgumentException
	 * from the IPv4 parse.
	 */
	public static IpAddressPool<?, ?> from(String range) {
		try {
			return new IpAddressPool(Ipv4Range.parse(range));
		} catch (IllegalArgumentException e) {
			return new IpAddressPool(Ipv6Range.parse(range));
		}
	}

}
