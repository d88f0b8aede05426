/* Stand-in (web platform): adds a plug-in's services to this node's cluster information. */
package com.elvevik.api.cluster;

import java.util.Set;

public interface ClusterServiceProvider {

	Set<ClusterService> transform(Set<ClusterService> services);
}
