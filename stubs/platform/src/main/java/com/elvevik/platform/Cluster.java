/* Stand-in (web platform): this server as the one node of its cluster. GET /app/api/cluster-info lists it with the
 * services that the ClusterServiceProvider extensions add; SSH clients get the same list as the global request
 * "cluster-nodes@elvevik.com". */
package com.elvevik.platform;

import com.elvevik.api.cluster.ClusterManager;
import com.elvevik.api.cluster.ClusterService;
import com.elvevik.api.cluster.ClusterServiceProvider;
import com.elvevik.api.json.ResourceStatus;
import com.sshtools.common.util.ByteArrayWriter;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class Cluster {

	public static final String CLUSTER_NODES = "cluster-nodes@elvevik.com";

	/** A node as its clients see it; hostname is the external host name setting, else the name they reached it by. */
	public record Node(String uuid, String status, long startedAt, String hostname, Set<ClusterService> services) {
	}

	@Autowired
	private ClusterManager manager;

	@Autowired
	private ObjectProvider<ClusterServiceProvider> providers;

	private final long startedAt = System.currentTimeMillis();

	public List<Node> nodes(String hostname) {
		Set<ClusterService> services = new LinkedHashSet<>();
		for (var provider : providers)
			services = provider.transform(services);
		return List.of(new Node(manager.getServerId(), manager.isLeader() ? "LEADER" : "ONLINE", startedAt,
				manager.getExternalHostname().orElse(hostname), services));
	}

	@GetMapping("/app/api/cluster-info")
	@ResponseBody
	public ResourceStatus<Map<String, List<Node>>> info(HttpServletRequest request) {
		return new ResourceStatus<>(Map.of("nodes", nodes(request.getServerName())));
	}

	/**
	 * The request's data: the node count (one byte); per node its id, status, start time (uint64), host name and
	 * service count (one byte); per service its name, port (uint32) and public key.
	 */
	public byte[] payload(String hostname) throws IOException {
		try (var out = new ByteArrayWriter()) {
			var nodes = nodes(hostname);
			out.write(nodes.size());
			for (var node : nodes) {
				out.writeString(node.uuid());
				out.writeString(node.status());
				out.writeUINT64(node.startedAt());
				out.writeString(node.hostname());
				out.write(node.services().size());
				for (var service : node.services()) {
					out.writeString(service.service());
					out.writeInt(service.port());
					out.writeString(service.publicKey());
				}
			}
			return out.toByteArray();
		}
	}
}
