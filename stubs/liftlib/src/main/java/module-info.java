/**
 * Stand-in for the privilege elevation library (module com.sshtools.liftlib): takes what its
 * callers give and elevates nothing. Written from its callers in this repository.
 */
module com.sshtools.liftlib {
	exports com.sshtools.liftlib;
	exports com.sshtools.liftlib.commands;
}
