/**
 * Stand-in for the jadbus library (module com.sshtools.jadbus.lib), written from its callers in
 * this repository.
 */
module com.sshtools.jadbus.lib {
	exports com.sshtools.jadbus.lib;
}
