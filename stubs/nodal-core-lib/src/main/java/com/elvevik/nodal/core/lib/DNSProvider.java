/* Stand-in (VPN driver library): the system's DNS settings per interface. */
package com.elvevik.nodal.core.lib;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public interface DNSProvider {

	public record DNSEntry(String iface, String[] ipv4Servers, String[] ipv6Servers, String[] domains) {

		/** IPv4 servers, then IPv6 servers. */
		public String[] servers() {
			return Stream.concat(Stream.of(ipv4Servers), Stream.of(ipv6Servers)).toArray(String[]::new);
		}
	}

	List<DNSEntry> entries() throws IOException;

	default Optional<DNSEntry> entry(String iface) throws IOException {
		return entries().stream().filter(e -> e.iface().equals(iface)).findFirst();
	}
}
