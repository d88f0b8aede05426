/* Stand-in (VPN driver library): IP helpers. */
package com.elvevik.nodal.core.lib.util;

import com.elvevik.nodal.core.lib.ipmath.AbstractIpRange;
import com.elvevik.nodal.core.lib.ipmath.Ipv4Range;
import com.elvevik.nodal.core.lib.ipmath.Ipv6Range;

public final class IpUtil {

	private IpUtil() {
	}

	/** An IPv4 or else IPv6 range from CIDR ("a/n") or range ("a-b") notation. */
	public static AbstractIpRange<?, ?> rangeFrom(String spec) {
		try {
			return Ipv4Range.parse(spec);
		} catch (IllegalArgumentException iae) {
			return Ipv6Range.parse(spec);
		}
	}
}
