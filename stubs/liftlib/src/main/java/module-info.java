/**
 * Stand-in for the privilege elevation library (module com.sshtools.liftlib): runs system
 * commands with ProcessBuilder, without elevation. Written from its callers in this repository.
 */
module com.sshtools.liftlib {
	exports com.sshtools.liftlib;
	exports com.sshtools.liftlib.commands;
}
