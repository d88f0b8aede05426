/* Stand-in (VPN driver library): an IP address; the arithmetic is commons-ip-math's. */
package com.elvevik.nodal.core.lib.ipmath;

public abstract class AbstractIp<C extends AbstractIp<C, R>, R extends AbstractIpRange<C, R>> implements Comparable<C> {

	abstract com.github.jgonian.ipmath.AbstractIp<?, ?> delegate();

	public abstract C next();

	public abstract boolean hasNext();

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && delegate().equals(((AbstractIp<?, ?>) obj).delegate());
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
