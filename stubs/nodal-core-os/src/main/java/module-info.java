/**
 * Stand-in for the maker's operating-system VPN layer (module com.elvevik.nodal.core.os): an
 * in-memory platform service, found by PlatformService.create(...). Written from its callers in
 * this repository.
 */
module com.elvevik.nodal.core.os {
	requires transitive com.elvevik.nodal.core.lib;
	exports com.elvevik.nodal.core.os;
	provides com.elvevik.nodal.core.lib.PlatformServiceFactory with com.elvevik.nodal.core.os.OsPlatformServiceFactory;
}
