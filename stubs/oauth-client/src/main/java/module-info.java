/**
 * Stand-in for the maker's OAuth client library, under the module name the agent library
 * requires. Written from its callers in this repository.
 */
module com.jdapaptive.oauth.client {
	requires transitive java.net.http;
	requires transitive jakarta.json;
	exports com.elvevik.oauth.client;
}
