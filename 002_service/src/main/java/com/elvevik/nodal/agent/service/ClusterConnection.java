package com.elvevik.nodal.agent.service;

import com.elvevik.nodal.agent.lib.Configuration;
import com.sshtools.client.SshClient;
import com.sshtools.client.SshClientContext;
import com.sshtools.client.jdk16.UnixDomainSocketClientChannelFactory;
import com.sshtools.client.jdk16.UnixDomainSocketClientForwardingFactory;
import com.sshtools.client.jdk16.UnixDomainSocketRemoteForwardRequestHandler;
import com.sshtools.common.forwarding.ForwardingPolicy;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.GlobalRequest;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.common.util.ByteArrayWriter;
import com.sshtools.jini.INI.Section;
import com.sshtools.synergy.ssh.ConnectionProtocol;
import com.sshtools.synergy.ssh.GlobalRequestHandler;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ClusterConnection implements Closeable, Runnable {
    
	public static enum ClusterConnectionStatus { LEADER, OFFLINE, ONLINE };
	
	private final static Logger LOG = LoggerFactory.getLogger(ClusterConnection.class);
	
	private final SshClient sshClient;
	private final NodalService service;
	
	final long connectedAt;
	final String thisHostname;
	final int thisPort;
	final String thisPublicKey;
	final String thisServerId;

	ClusterConnection(NodalService service, Section cloudConfig) throws IOException, SshException, InvalidPassphraseException {
		
		this.service = service;
		thisHostname = cloudConfig.get("hostname");
		thisPort = cloudConfig.getInt("port");
		thisPublicKey = cloudConfig.get("public-key");
		thisServerId = cloudConfig.get("server-id");
		
		if(LOG.isDebugEnabled())
			LOG.info("Creating new client for cluster node {}:{}", thisHostname, thisPort);
		
		var config = service.config;
		var agentConfig = config.agent();
		var srvkey = SshKeyUtils.getPublicKey(thisPublicKey);
		var pair = SshKeyUtils.getPrivateKey(agentConfig.get("private-key"), agentConfig.getOr("private-key-passphrase").orElse(null));

		var ctx = new SshClientContext();
		ctx.setIdleConnectionTimeoutSeconds(0);
		ctx.setChannelFactory(new UnixDomainSocketClientChannelFactory());
		ctx.getForwardingManager().setForwardingFactory(new UnixDomainSocketClientForwardingFactory());
		ctx.getForwardingManager().addRemoteForwardRequestHandler(new UnixDomainSocketRemoteForwardRequestHandler() {
			
			@Deprecated
			@SuppressWarnings("deprecation")
			@Override
			public boolean isHandled(String hostToBind, int portToBind, String destinationHost, int destinationPort, ConnectionProtocol<SshClientContext> conn) {
				// Only socket-path requests are accepted: both ports must be zero and the bind
				// host must be an absolute path. Returning false declines the request.
				if(portToBind != 0 || destinationPort != 0)
					return false;
				return Paths.get(hostToBind).isAbsolute() && Paths.get(hostToBind).isAbsolute();
			}
			
		});
		
		// A connection goes ahead only when the presented key equals the one parsed from this
		// node's "public-key" entry.
		ctx.setHostKeyVerification((host, pk)-> { return pk.equals(srvkey); });
		ctx.getPolicy(ForwardingPolicy.class).allowForwarding();
		ctx.getPolicy(ForwardingPolicy.class).add(ForwardingPolicy.UNIX_DOMAIN_SOCKET_FORWARDING);
		 
		// The client logs in as config.fqn() using only the agent key pair, and connectedAt is
		// taken once build has returned.
		sshClient = SshClient.SshClientBuilder.create().
				 withSshContext(ctx).
				 withHostname(thisHostname).
				 withPort(thisPort).
				 withUsername(config.fqn()).
				 withIdentities(new SshKeyPair[] { pair }).
				 build();
		
		connectedAt = System.currentTimeMillis();
		LOG.info("Connected to {}:{}", thisHostname, thisPort);
		
		try {
			sshClient.getConnection().getConnectionProtocol().addGlobalRequestHandler(new GlobalRequestHandler<SshClientContext>() {
			
				// Held per handler instance, so consecutive requests on this connection share it,
				// and a newer request replaces the older pending update.
				private Future<?> nodeUpdateTask;

				@Override
				public boolean processGlobalRequest(GlobalRequest request,
						ConnectionProtocol<SshClientContext> connection, boolean wantsReply,
						ByteArrayWriter response) throws GlobalRequestHandlerException, IOException {
				
					final var data = request.getData();
					if(nodeUpdateTask != null) {
						// cancel(false) does not interrupt an update already running; it only
						// drops one that has not started yet.
						nodeUpdateTask.cancel(false);
					}
				
					/** might wait a little while in case the cluster is updating
					 * and there is more soon
					 */
					nodeUpdateTask = service.queue.schedule(()->{
						updateNodes(config, data);
					}, 5, TimeUnit.SECONDS);
					return false;
				}

				@Override
				public String[] supportedRequests() {
					return new String[] { "cluster-nodes@elvevik.com" };
				}
			});
		
		
			// The same path is given for both ends, so the node's socket at that path leads back
			// to the local socket at the same path.
			var path = service.conn.getAddress().getParameterValue("path");
			LOG.info("Starting tunnel to {}", path);
			sshClient.startRemoteForwarding(path, path);
		}
		catch(Exception e) {
			// The client is already connected, so it is closed before the failure is passed on.
			sshClient.close();
			throw e;
		}

	}
	
	public void run() {
		// Blocks the calling thread until the SSH connection ends, so it is meant to run on its
		// own thread.
		sshClient.getConnection().getDisconnectFuture().waitForever();
	}
	
	@Override
	public void close() throws IOException {
		sshClient.close();
	}
	
	private Optional<Section> configForNodeWithServerId(Set<Section> clusterNodes, String serverId) {
		// Sections without a "server-id" compare as the empty string, so they never match a
		// non-empty id.
		return clusterNodes.stream().filter(s -> s.get("server-id", "").equals(serverId)).findFirst();
	}
	
	/**
	 * Each field that differs is overwritten. For example, with the same hostname and key but port
	 * 22 stored and 2222 given, only the port is put and true is returned.
	 */
	private boolean populateConfiguration(Section cfg, long port, String hostname, String publicKey) {
		boolean changed = false;
		if(cfg.getInt("port") != port) {
			cfg.put("port", port);
			changed = true;
		}
		if(!cfg.get("hostname", "").equals(hostname)) {
			cfg.put("hostname", hostname);
			changed = true;
		}
		if(!cfg.get("public-key", "").equals(publicKey)) {
			cfg.put("public-key", publicKey);
			changed = true;
		}
		return changed;
	}

	private void createOrUpdateNode(Configuration config, String serverId, ClusterConnectionStatus status,
			String hostname, long port, String pubkey) {
		// A known node that changed is restarted. An unchanged node that is not OFFLINE is started
		// only if the service reports it unconnected. A new node gets a fresh "node" section and
		// is started whatever its status.
		configForNodeWithServerId(config.clusterNodes(), serverId).ifPresentOrElse(cfg -> {
			if(populateConfiguration(cfg, port, hostname, pubkey)) {
				LOG.info("Updated cluster node {}:{} [{}] ({})", hostname, port, serverId, pubkey);
				service.restartConnection(cfg);
			}
			else if(status != ClusterConnectionStatus.OFFLINE) {
				if(!service.isConnected(serverId))
					service.startConnection(cfg);
			}

		}, ()-> {
			var cfg = config.cluster().create("node");
			cfg.put("server-id", serverId);
			populateConfiguration(cfg, port, hostname, pubkey);
			LOG.info("Added new cluster node {}:{} [{}] ({})", hostname, port, serverId, pubkey);
			service.startConnection(cfg);
		});
	}

	private void updateNodes(Configuration config, byte[] data) {
		var existing = new HashSet<String>();
		try(var rdr = new ByteArrayReader(data)) {
			// The wire format is a count byte, then for each node: server id, status name, a
			// skipped uint64, hostname, a service count byte, and for each service its name, int
			// port and key.
			var nodeCount = rdr.read();
			LOG.info("Receiving cluster update from {}:{} [{}] for {} nodes", thisHostname, thisPort, thisServerId, nodeCount);
			for(var i = 0 ; i < nodeCount; i++) {
				long port = 0;
				String publicKey = null;
				String serverId = null;
				
				var nodeServerId = rdr.readString();
				// The status string must be an exact enum constant name. Otherwise valueOf throws
				// IllegalArgumentException, which the IOException catch does not handle.
				var status = ClusterConnectionStatus.valueOf(rdr.readString());
				rdr.readUINT64();
				var hostname = rdr.readString();
				var serviceCount = rdr.read();
				
				for(var j = 0 ; j < serviceCount ; j++) {
					var srv = rdr.readString();
					long srvport = rdr.readInt();
					var srvpublicKey = rdr.readString();
					// Only the VPN sshd service is kept; if it appears twice, the last entry wins.
					if(srv.equals(NodalService.VPN_SSHD_SERVICE)) {
						port = srvport;
						publicKey = srvpublicKey;
						serverId = nodeServerId;
					}
				}

				// A node that lists no such service is not added to existing, so the removal pass
				// below drops its section.
				if(publicKey != null) {
					existing.add(serverId);
					createOrUpdateNode(config, serverId, status, hostname, port, publicKey);
				}
			}
		}
		catch(IOException ioe) {
			LOG.error("Failed to read cluster update from {}:{} [{}], no cluster nodes removed.", thisHostname, thisPort, thisServerId, ioe);
			// Returning here skips removal, because an incomplete existing set would delete nodes
			// that were simply never read. Nodes processed before the error keep their updates.
			return;
		}
		
		/* Remove any other nodes no longer in the list */
		config.clusterNodes().stream().forEach(sec -> {
			// Sections without a "server-id" are never removed by this pass.
			sec.getOr("server-id").ifPresent(serverId -> {
				if(!existing.contains(serverId)) {
					LOG.info("Removing cluster node {}:{} [{}]",
							sec.get("hostname"),
							sec.getInt("port"),
							serverId);
					sec.remove();
				}
			});
		});
	}
}
