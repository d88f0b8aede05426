/* Stand-in (VPN driver library): an IPv6 address over commons-ip-math. */
package com.elvevik.nodal.core.lib.ipmath;

public final class Ipv6 extends AbstractIp<Ipv6, Ipv6Range> {

	final com.github.jgonian.ipmath.Ipv6 ip;

	Ipv6(com.github.jgonian.ipmath.Ipv6 ip) {
		this.ip = ip;
	}

	/** Throws IllegalArgumentException when the text is no IPv6 address. */
	public static Ipv6 of(String address) {
		return new Ipv6(com.github.jgonian.ipmath.Ipv6.of(address));
	}

	public static Ipv6 parse(String address) {
		return new Ipv6(com.github.jgonian.ipmath.Ipv6.parse(address));
	}

	@Override
	com.github.jgonian.ipmath.AbstractIp<?, ?> delegate() {
		return ip;
	}

	@Override
	public Ipv6 next() {
		return new Ipv6(ip.next());
	}

	@Override
	public boolean hasNext() {
		return ip.hasNext();
	}

	@Override
	public int compareTo(Ipv6 o) {
		return ip.compareTo(o.ip);
	}
}
