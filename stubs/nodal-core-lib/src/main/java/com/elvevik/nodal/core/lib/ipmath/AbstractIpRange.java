/* Stand-in (VPN driver library): an inclusive range of IP addresses; commons-ip-math does the work. */
package com.elvevik.nodal.core.lib.ipmath;

public abstract class AbstractIpRange<C extends AbstractIp<C, R>, R extends AbstractIpRange<C, R>> {

	abstract com.github.jgonian.ipmath.AbstractIpRange<?, ?> delegate();

	public abstract C start();

	public abstract C end();

	public abstract boolean contains(C ip);

	/** Ranges of the other IP version never overlap. */
	public abstract boolean overlaps(AbstractIpRange<?, ?> other);

	/** The number of addresses, a Long for IPv4 and a BigInteger for IPv6. */
	public abstract Number size();

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass()
				&& delegate().equals(((AbstractIpRange<?, ?>) obj).delegate());
	}

	@Override
	public int hashCode() {
		return delegate().hashCode();
	}

	@Override
	public String toString() {
		return delegate().toString();
	}
}
