/**
 * Stand-in for the maker's VPN driver library (module com.elvevik.nodal.core.lib): the platform
 * service API and its types, WireGuard configuration text, keys and IP arithmetic. Written from
 * its callers in this repository. The platform itself comes from a PlatformServiceFactory
 * service (see stubs/nodal-core-os).
 */
module com.elvevik.nodal.core.lib {
	requires transitive com.sshtools.liftlib;
	requires commons.ip.math;
	requires curve25519.java;
	exports com.elvevik.nodal.core.lib;
	exports com.elvevik.nodal.core.lib.ipmath;
	exports com.elvevik.nodal.core.lib.util;
	uses com.elvevik.nodal.core.lib.PlatformServiceFactory;
}
