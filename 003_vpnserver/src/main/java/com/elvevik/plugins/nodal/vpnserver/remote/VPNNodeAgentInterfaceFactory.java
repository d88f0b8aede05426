/*
 * Builds the SSH server context that VPN node agents connect to, and wires up the agent session
 * lifecycle. The public key provider authenticates an agent and stores it on the connection. The
 * agent then requests Unix domain socket forwarding, which the global request handler redirects to
 * a fresh temporary socket before attaching the node agent service to that socket on a separate
 * thread. Forwarded channels report the path the agent first asked for, and on disconnect the
 * agent is detached unless a newer connection now holds it.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.plugins.sshd.AbstractClusterInterfaceFactory;
import com.sshtools.common.events.EventCodes;
import com.sshtools.common.forwarding.ForwardingPolicy;
import com.sshtools.common.ssh.GlobalRequest;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.common.util.ByteArrayWriter;
import com.sshtools.server.ServerConnectionStateListener;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.jdk16.UnixDomainSocketGlobalRequestHandler;
import com.sshtools.server.jdk16.UnixDomainSocketServerLocalChannelFactory;
import com.sshtools.server.jdk16.UnixDomainSocketServerRemoteForwardingChannelFactoryImpl;
import com.sshtools.synergy.jdk16.UnixDomainSocketRemoteForwardingChannel;
import com.sshtools.synergy.nio.SshEngineContext;
import com.sshtools.synergy.ssh.ConnectionProtocol;
import com.sshtools.synergy.ssh.ForwardingChannel;
import com.sshtools.synergy.ssh.ForwardingChannelFactory;
import com.sshtools.synergy.ssh.ForwardingFactory;
import com.sshtools.synergy.ssh.GlobalRequestHandler;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class VPNNodeAgentInterfaceFactory extends AbstractClusterInterfaceFactory<SshServerContext, VPNNodeAgentInterface> {

	private static Logger LOG = LoggerFactory.getLogger(VPNNodeAgentInterfaceFactory.class);
	
	/**
	 * Connection property key for the socket path the agent asked for; the global request handler
	 * sets it, and forwarded channel opens read it back.
	 */
	public static final String BUS_ORIGINAL_SOCKET_PATH = "busOriginalSocketPath";
	
	@Autowired
	private VPNNodeAgentPublicKeyAuthenticationProvider publicKeyAuthenticator;

	@Autowired
	private VPNNodeAgentService vpnNodeAgentService;
	
	@Autowired
	private VPNNodeAgentHelper helper;

	/**
	 * Holds the context from the latest createContext call; each call builds a new context and
	 * overwrites this field.
	 */
	private SshServerContext ctx;

	@Override
	public SshServerContext createContext(SshEngineContext ectx, SocketChannel sc, VPNNodeAgentInterface iface)
			throws IOException, SshException {
		ctx = new SshServerContext(ectx.getEngine());
		ctx.getAuthenticationMechanismFactory().addProvider(publicKeyAuthenticator);
		ctx.addGlobalRequestHandler(new UnixDomainSocketGlobalRequestHandler() {
			@Override
			public boolean processGlobalRequest(GlobalRequest request, ConnectionProtocol<SshServerContext> connection, boolean wantreply,
					ByteArrayWriter response) throws GlobalRequestHandler.GlobalRequestHandlerException, IOException {
				// Only OpenSSH streamlocal forward requests are handled here; any other global
				// request goes to the base handler.
				if("streamlocal-forward@openssh.com".equals(request.getName())) {
					boolean success = false;
					try (ByteArrayReader bar = new ByteArrayReader(request.getData())) {
						// The first string in the request data is the agent's requested socket
						// path, saved on the connection so forwarded channels can report it.
						String path = bar.readString();
						connection.getConnection().setProperty(BUS_ORIGINAL_SOCKET_PATH, path);
						// The temp file exists only to get a unique unused path and is deleted at
						// once so a socket can be bound there; the agent's requested path is not
						// bound here.
						Path tmpPath = Files.createTempFile("remote-bus", ".socket");
						Files.delete(tmpPath);
						LOG.info("Using local socket path {} for request socket path {}", path, tmpPath);
						path = tmpPath.toString();

						// The policy is checked against the temporary path with port 0. A denial
						// or a missing forwarding manager leaves success false, and nothing
						// listens.
						success = connection.getContext().getForwardingPolicy()
								.checkInterfacePermitted(connection.getConnection(), path, 0);
						if (success) {
							if (LOG.isDebugEnabled()) {
								LOG.debug("Forwarding Policy has " + (success ? "authorized" : "denied") + " "
										+ connection.getUsername() + " remote domain socket forwarding access for "
										+ path);
							}
						}
						if (success) {
							success = connection.getContext().getForwardingManager() != null;
							if (success) {
								try {
									// An SshException from listening makes the request fail rather
									// than propagate.
									connection.getContext().getForwardingManager().startListening(path, 0,
											connection.getConnection(), null, 0);

									/* Remove the temporary socket file when the connection is closed */
									connection.getConnection().addEventListener(event -> {
										if(event.getId() == EventCodes.EVENT_DISCONNECTED) {
											try {
												Files.deleteIfExists(tmpPath);
											}
											catch(IOException ioe) {
												LOG.warn("Failed to remove socket @ {}. {}", tmpPath, ioe.getMessage());
											}
										}
									});
									
									LOG.info("Domain socket tunnel open, attaching to remote API");
									// This is the agent that the public key provider stored on the
									// connection during authentication.
									var nodeAgent = (VPNNodeAgent)connection.getConnection().getProperty("vpnNodeAgents");
									// Attaching runs on its own thread, so the handler returns
									// success without waiting; an exception there disconnects the
									// agent.
									new Thread(() -> {
										try {
											vpnNodeAgentService.attachToNodeAgent("unix:path=" + tmpPath.toString(), nodeAgent, connection.getConnection());
											LOG.info("Attached to remote API, ready to go!");

											/* Send any updated cluster server information */
											sendClusterServersToConnection(connection.getConnection());
										} catch (Exception e) {
											if (LOG.isDebugEnabled())
												LOG.error("Failed to attach to  remote API, forcing disconnection. ", e);
											else
												LOG.error("Failed to attach to  remote API, forcing disconnection. {}",
														e.getMessage());
											connection.disconnect();
										}

									}).start();

								} catch (SshException e) {
									success = false;
								}
							}
						}
					}
					// The reply says whether the temporary socket is now listening.
					return success;
					
				}
				return super.processGlobalRequest(request, connection, wantreply, response);
			}
		});
		// Remote forwarded channels go through PathRenamingForwardingFactory, so they carry the
		// agent's original path instead of the temporary one.
		ctx.getForwardingPolicy().allowForwarding();
		ctx.getForwardingPolicy().add(ForwardingPolicy.UNIX_DOMAIN_SOCKET_FORWARDING);
		ctx.setChannelFactory(new UnixDomainSocketServerLocalChannelFactory());
		ctx.getForwardingManager().setForwardingFactory(new PathRenamingForwardingFactory());
		ctx.addHostKey(vpnNodeAgentService.serverKey());
		ctx.addStateListener(new ServerConnectionStateListener() {
			
			@Override
			public void disconnected(SshConnection con) {
				// The agent is read under VPN_NODE_AGENT; if it is null, nothing is detached.
				var agent = (VPNNodeAgent)con.getProperty(VPNNodeAgentService.VPN_NODE_AGENT);
				if (agent == null) {
					LOG.debug(
							"VPN Node Agent not known for disconnected SSH connection. Something else probably went wrong earlier.");
				}
				else {
					LOG.info("Node agent disconnected {}", agent.getName());
					// An agent that has attached again over a newer connection stays attached.
					var attached = vpnNodeAgentService.getAttachedVPNNodeAgentByUUID(agent.getUuid());
					// When no attachment exists, or the attachment belongs to this connection, the
					// detach goes ahead.
					if(attached != null && attached.getConnection() != con)
						return;
					// The detach runs inside the connection's user context, which
					// try-with-resources closes.
					try(var uctx = helper.tryAs(con)) {
						vpnNodeAgentService.detachFromNodeAgent(agent);
					}
					
				}
			}

		});
		return ctx;
	}

	
	public final class PathRenamingForwardingFactory
			implements ForwardingFactory<SshServerContext, ForwardingChannelFactory<SshServerContext>> {
		@Override
		public ForwardingChannelFactory<SshServerContext> createChannelFactory(String hostToConnect, int portToConnect) {
			return new UnixDomainSocketServerRemoteForwardingChannelFactoryImpl() {
				@Override
				protected ForwardingChannel<SshServerContext> createChannel(String channelType, SshConnection con,
						String addressToBind, int portToBind, SocketChannel socketChannel, SshServerContext context) {
					return new UnixDomainSocketRemoteForwardingChannel<SshServerContext>(channelType, con, addressToBind,
							portToBind, socketChannel, context) {
						@Override
						protected byte[] createChannel() throws IOException {
							// The channel open data is the socket path followed by a reserved
							// empty string, as in the OpenSSH forwarded-streamlocal format;
							// sending the original path means the agent sees its own path.
							try (var baw = new ByteArrayWriter()) {
								String originalPath = (String) con.getProperty(BUS_ORIGINAL_SOCKET_PATH);
								baw.writeString(originalPath);
								baw.writeString("");
								return baw.toByteArray();
							}
						}
					};
				}
			};
		}
	}

}
