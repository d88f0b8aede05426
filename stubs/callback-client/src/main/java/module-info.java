/**
 * Stand-in for the maverick callback client (module com.sshtools.callback.client), written from
 * its callers in this repository. The Unix domain socket channel comes from the synergy-jdk16
 * stand-in, an automatic module by its manifest.
 */
module com.sshtools.callback.client {
	requires transitive com.sshtools.synergy.client;
	requires com.sshtools.synergy.jdk16;
	exports com.sshtools.callback.client;
}
