/**
 * Stand-in for the maker's remote VPN platform library (module com.elvevik.nodal.core.remote.node):
 * one D-Bus interface for a platform service, exported by the node (agent) and used by the
 * controller (server). Written from its callers in this repository. Open so that the D-Bus binding
 * can reach the structs.
 */
open module com.elvevik.nodal.core.remote.node {
	requires transitive com.elvevik.nodal.core.lib;
	requires transitive org.freedesktop.dbus;
	exports com.elvevik.nodal.core.remote.node;
	exports com.elvevik.nodal.core.remote.controller;
}
