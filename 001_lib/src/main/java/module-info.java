/**
 * Opens every package for deep reflection at runtime but exports only the lib package. The
 * transitive requires make the INI config, logging, picocli, OAuth client, JSON and HTTP modules
 * readable by any module that requires this one.
 */
open module com.elvevik.nodal.agent.lib {
	
	requires org.slf4j;
	requires transitive com.sshtools.jini.config;
	requires com.sshtools.maverick.base;

	requires java.naming;
	requires transitive java.logging;

	requires transitive info.picocli;
	requires transitive com.jdapaptive.oauth.client;
	requires transitive jakarta.json;
	
	requires transitive java.net.http;
	requires org.freedesktop.dbus;
	
	exports com.elvevik.nodal.agent.lib;
}
