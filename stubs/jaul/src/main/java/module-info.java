/**
 * Stand-in for the jaul application update library (module com.sshtools.jaul), written from its
 * callers in this repository.
 */
module com.sshtools.jaul {
	requires transitive java.prefs;
	exports com.sshtools.jaul;
}
