/* Stand-in (VPN driver library): an IPv4 address over commons-ip-math. */
package com.elvevik.nodal.core.lib.ipmath;

public final class Ipv4 extends AbstractIp<Ipv4, Ipv4Range> {

	final com.github.jgonian.ipmath.Ipv4 ip;

	Ipv4(com.github.jgonian.ipmath.Ipv4 ip) {
		this.ip = ip;
	}

	/** Throws IllegalArgumentException when the text is no IPv4 address. */
	public static Ipv4 of(String address) {
		return new Ipv4(com.github.jgonian.ipmath.Ipv4.of(address));
	}

	public static Ipv4 parse(String address) {
		return new Ipv4(com.github.jgonian.ipmath.Ipv4.parse(address));
	}

	@Override
	com.github.jgonian.ipmath.AbstractIp<?, ?> delegate() {
		return ip;
	}

	@Override
	public Ipv4 next() {
		return new Ipv4(ip.next());
	}

	@Override
	public boolean hasNext() {
		return ip.hasNext();
	}

	@Override
	public int compareTo(Ipv4 o) {
		return ip.compareTo(o.ip);
	}
}
