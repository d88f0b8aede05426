/**
 * Stand-in for the INI configuration library (module com.sshtools.jini.config), written from
 * its callers in this repository.
 */
module com.sshtools.jini.config {
	exports com.sshtools.jini;
	exports com.sshtools.jini.config;
}
