/* Stand-in (VPN driver library): an IPv6 range over commons-ip-math. */
package com.elvevik.nodal.core.lib.ipmath;

public final class Ipv6Range extends AbstractIpRange<Ipv6, Ipv6Range> {

	private final com.github.jgonian.ipmath.Ipv6Range range;

	private Ipv6Range(com.github.jgonian.ipmath.Ipv6Range range) {
		this.range = range;
	}

	/** CIDR ("a/n") or range ("a-b") notation; throws IllegalArgumentException otherwise. */
	public static Ipv6Range parse(String range) {
		return new Ipv6Range(com.github.jgonian.ipmath.Ipv6Range.parse(range));
	}

	@Override
	com.github.jgonian.ipmath.AbstractIpRange<?, ?> delegate() {
		return range;
	}

	@Override
	public Ipv6 start() {
		return new Ipv6(range.start());
	}

	@Override
	public Ipv6 end() {
		return new Ipv6(range.end());
	}

	@Override
	public boolean contains(Ipv6 ip) {
		return range.contains(ip.ip);
	}

	@Override
	public boolean overlaps(AbstractIpRange<?, ?> other) {
		return other instanceof Ipv6Range o && range.overlaps(o.range);
	}

	@Override
	public java.math.BigInteger size() {
		return range.size();
	}
}
