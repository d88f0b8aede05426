/**
 * Declares the service module: it exports its package, opens it for reflection to picocli only,
 * and lists the modules it reads, re-exporting the transitive ones to modules that read this one.
 */
module com.elvevik.nodal.agent.service {
	
	exports com.elvevik.nodal.agent.service;	
	
	// Opening allows picocli to reflect into private members at runtime, while other modules get
	// only the exported public API.
	opens com.elvevik.nodal.agent.service to  info.picocli;
	requires org.slf4j;
	requires com.sshtools.common.logger;
	requires com.sshtools.jadbus.lib;
	requires org.freedesktop.dbus;
	requires org.apache.commons.lang3;
	requires com.sshtools.maverick.base;
	requires transitive com.sshtools.jaul;
	requires transitive com.sshtools.synergy.client;
	requires transitive com.sshtools.callback.client;
	requires java.prefs;
	requires com.sshtools.jini.config;
	requires transitive com.elvevik.nodal.agent.lib;
	requires transitive com.elvevik.nodal.core.lib;
	requires transitive com.elvevik.nodal.core.os;
	requires transitive com.elvevik.nodal.core.remote.node;
	// Needed for the java.net.http HttpClient that ClusterNodeList builds.
	requires java.net.http;
}
