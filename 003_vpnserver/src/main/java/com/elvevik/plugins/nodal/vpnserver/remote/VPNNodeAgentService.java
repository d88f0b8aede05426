/*
 * Service contract for VPN node agents. It covers registering and updating agents, attaching to
 * and detaching from live agent connections, and finding the platform service and supplemental for
 * a device, a network or the local host. The SSH classes use it for the server host key, lookup of
 * agents by name, mode checks and the attach and detach lifecycle.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.api.repository.UUIDObjectService;
import com.elvevik.api.stats.ResourceService;
import com.elvevik.api.template.DynamicColumnService;
import com.elvevik.api.user.User;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.plugins.nodal.vpnserver.Network;
import com.elvevik.plugins.nodal.vpnserver.NetworkDevice;
import com.elvevik.plugins.nodal.vpnserver.PlatformServiceSupplemental;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.components.SshKeyPair;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public interface VPNNodeAgentService extends UUIDObjectService<VPNNodeAgent>, ResourceService, DynamicColumnService {

	public static final String VPN_NODE_AGENTS = "VPNNodeAgents";
	/**
	 * The interface factory's disconnect listener reads the agent from the connection property
	 * under this key.
	 */
	public static final String VPN_NODE_AGENT = "VPNNodeAgent";

	VPNNodeAgent updateNode(User user, String agentName, String publicKey, String deviceInfo);

	VPNNodeAgent registerNode(User user, String agentName, String publicKey, String deviceInfo, long saslUid);

	VPNNodeAgent getNodeAgentByName(String agentName);

	SshKeyPair serverKey();

	/**
	 * Authentication uses this to find and disconnect an existing session for the same agent.
	 */
	Optional<AttachedVPNNodeAgent> getAttachedNodeAgent(VPNNodeAgent nodeAgent);

	/**
	 * The interface factory passes "unix:path=" followed by its temporary socket path.
	 */
	void attachToNodeAgent(String busAddress, VPNNodeAgent nodeAgent, SshConnection con);

	Collection<AttachedVPNNodeAgent> getAttachedVPNNodeAgents();

	Optional<AttachedVPNNodeAgent> getAttachedNodeAgent(NetworkDevice device);

	Optional<AttachedVPNNodeAgent> getAttachedNodeAgent(Network network);

	/**
	 * Called from the disconnect listener, inside the connection's user context, once no newer
	 * connection holds the agent.
	 */
	void detachFromNodeAgent(VPNNodeAgent nodeAgent);

	boolean isAttached(String uuid);

	/**
	 * The disconnect listener compares the returned attachment's connection with the closing one
	 * and treats null as not attached.
	 */
	AttachedVPNNodeAgent getAttachedVPNNodeAgentByUUID(String uuid);

	PlatformService<?> forDevice(NetworkDevice device);

	Optional<PlatformServiceSupplemental> supplementalFor(Network network);

	Optional<PlatformServiceSupplemental> supplementalFor(NetworkDevice device);

	PlatformService<?> forNetwork(Network network);

	Optional<PlatformService<?>> localPlatformService();

	PlatformServiceSupplemental localPlatformServiceSupplemental();

	Optional<PlatformService<?>> currentPlatformService();

	PlatformServiceSupplemental supplementalFor(Optional<VPNNodeAgent> nodeAgent);

	Optional<PlatformServiceSupplemental> currentPlatformServiceSupplemental();

	Stream<PlatformService<?>> allPlatformServices();

	void rename(VPNNodeAgent device, String newName);

	/**
	 * An ON_PREM result makes the public key provider reject node agent logins.
	 */
	VPNConfiguration.VPNMode resolveMode();

	boolean isSystemTenantVPNAllowed();

	Set<VPNConfiguration.VPNMode> vpnModes();

}
