/* Stand-in (VPN driver library): an IPv4 range over commons-ip-math. */
package com.elvevik.nodal.core.lib.ipmath;

public final class Ipv4Range extends AbstractIpRange<Ipv4, Ipv4Range> {

	private final com.github.jgonian.ipmath.Ipv4Range range;

	private Ipv4Range(com.github.jgonian.ipmath.Ipv4Range range) {
		this.range = range;
	}

	/** CIDR ("a/n") or range ("a-b") notation; throws IllegalArgumentException otherwise. */
	public static Ipv4Range parse(String range) {
		return new Ipv4Range(com.github.jgonian.ipmath.Ipv4Range.parse(range));
	}

	@Override
	com.github.jgonian.ipmath.AbstractIpRange<?, ?> delegate() {
		return range;
	}

	@Override
	public Ipv4 start() {
		return new Ipv4(range.start());
	}

	@Override
	public Ipv4 end() {
		return new Ipv4(range.end());
	}

	@Override
	public boolean contains(Ipv4 ip) {
		return range.contains(ip.ip);
	}

	@Override
	public boolean overlaps(AbstractIpRange<?, ?> other) {
		return other instanceof Ipv4Range o && range.overlaps(o.range);
	}

	@Override
	public Long size() {
		return range.size();
	}
}
