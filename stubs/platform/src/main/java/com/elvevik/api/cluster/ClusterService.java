/* Stand-in (web platform): a service a cluster node offers, as listed by GET /app/api/cluster-info. */
package com.elvevik.api.cluster;

public record ClusterService(String service, int port, String publicKey) {
}
