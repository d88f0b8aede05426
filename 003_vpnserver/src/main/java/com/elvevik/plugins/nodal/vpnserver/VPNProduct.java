/*
 * Product that declares which VPN modes it supports and maps a requested mode onto one of them.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.product.Product;

import java.util.Set;

public interface VPNProduct extends Product {

	Set<VPNConfiguration.VPNMode> getModes();
	
	default VPNConfiguration.VPNMode resolveMode(VPNConfiguration.VPNMode mode) {
		// Null or an unsupported mode falls back to the first element of getModes; which element
		// that is depends on the set's iteration order, and an empty set throws
		// NoSuchElementException.
		if(mode == null || !getModes().contains(mode)) {
			return getModes().iterator().next();
		}
		return mode;
	}
}
