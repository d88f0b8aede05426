/* Stand-in (web platform): this server's place in the cluster. */
package com.elvevik.api.cluster;

import java.util.Optional;

public interface ClusterManager {

	String getServerId();

	/** The host name clients should use for this server, when one is configured. */
	Optional<String> getExternalHostname();

	boolean isLeader();
}
