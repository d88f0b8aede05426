/*
 * Stand-in (VPN driver library): how traffic from a VPN leaves through the named LAN
 * interfaces, masqueraded or source-NATed.
 */
package com.elvevik.nodal.core.lib;

import java.util.Set;

public abstract sealed class NATMode permits NATMode.MASQUERADE, NATMode.SNAT {

	private final Set<String> names;

	private NATMode(Set<String> names) {
		this.names = Set.copyOf(names);
	}

	public Set<String> names() {
		return names;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + String.join(", ", names);
	}

	public static final class MASQUERADE extends NATMode {
		private MASQUERADE(Set<String> names) {
			super(names);
		}

		public static MASQUERADE forNames(Set<String> names) {
			return new MASQUERADE(names);
		}
	}

	public static final class SNAT extends NATMode {
		private SNAT(Set<String> names) {
			super(names);
		}

		public static SNAT forNames(Set<String> names) {
			return new SNAT(names);
		}
	}
}
