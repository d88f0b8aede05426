/*
 * Tracks VPN node agents, which are stored records of remote agents, together with the live SSH
 * connections of those currently attached, held in memory and keyed by agent UUID. At startup, and
 * on each VPNConfiguration update, it makes sure an SSH interface for agents exists unless the
 * resolved mode is ON_PREM. attachToNodeAgent and detachFromNodeAgent keep the attached map
 * current and publish events. The routing methods send a network, device or session either to the
 * local platform service or to an attached agent's platform service, depending on the network's
 * node agent and the resolved mode. registerNode enforces edition limits, and setup loads or
 * creates the host key once the bean is constructed.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.api.app.App;
import com.elvevik.api.app.ApplicationProperties;
import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.cluster.ClusterManager;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectUpdateEvent;
import com.elvevik.api.session.Session;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Html;
import com.elvevik.api.user.User;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.nodal.core.lib.SystemContext;
import com.elvevik.plugins.features.LicenseConfigurationService;
import com.elvevik.plugins.nodal.vpnserver.Network;
import com.elvevik.plugins.nodal.vpnserver.NetworkDevice;
import com.elvevik.plugins.nodal.vpnserver.PlatformServiceSupplemental;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration.VPNMode;
import com.elvevik.plugins.nodal.vpnserver.VPNProduct;
import com.elvevik.plugins.sshd.SSHInterfaceService;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshPrivateKeyFileFactory;
import com.sshtools.common.ssh.SecurityLevel;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.server.SshServerContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VPNNodeAgentServiceImpl extends AbstractUUIDObjectServceImpl<VPNNodeAgent> implements VPNNodeAgentService, StartupAware {
	
	private static Logger LOG = LoggerFactory.getLogger(VPNNodeAgentServiceImpl.class);
	
	public static final String CURRENT_CLIENT_CONNECTION = "sshClient";
	public static final String CURRENT_CLIENT_FUTURE = "sshContext";


	
	@Autowired
	private TenantAwareObjectDatabase<VPNNodeAgent> nodeAgents;

	@AutowiredExtension
	private SSHInterfaceService sshInterfaceService;

	@Autowired
	public SystemContext vpnContext;	

	@Autowired
	public PlatformService<?> localPlatformService;	
	
	@Autowired
	private VPNNodeAgentHelper helper; 

	@Autowired
	private App app; 
	
	/**
	 * Attached clients keyed by node agent UUID: entries are added by attachToNodeAgent and
	 * removed by detachFromNodeAgent and deleteAll. A concurrent map lets the lookups that iterate
	 * its values run while entries change.
	 */
	private final Map<String,AttachedVPNNodeAgent> attachedNodeAgentsByUUID = new ConcurrentHashMap<>();
	
	/**
	 * Set once by setup and handed out by serverKey().
	 */
	private SshKeyPair serverKey;

	@Autowired
	private ApplicationServiceImpl applicationService;
	
	@AutowiredExtension
	private LicenseConfigurationService licenseService;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private ClusterManager clusterManager;

	@Autowired
	private PlatformServiceSupplemental localPlatformServiceSupplemental;
	
	@Autowired
	private EventService eventService;
	
	/**
	 * Runs the interface check once at startup and then again after every VPNConfiguration update,
	 * each time as the system tenant.
	 */
	public void onApplicationStartup() {

		/* If the VPN mode is not set to on-prem (so we are in cloud mode or 
		 * hybrid mode), we need an SSH interface configured for remote agents to
		 * connect to.
		 */
		tenantService.asSystem(() -> { 
			// updateInterfaces never reads its event argument, so passing null for the first run
			// is harmless.
			updateInterfaces(null);
		});
		eventService.updated(VPNConfiguration.class, (evt) -> tenantService.asSystem(() -> updateInterfaces(evt)));
	}

	private void updateInterfaces(ObjectUpdateEvent<VPNConfiguration> evt) {
		
		/* If the VPN mode is not set to on-prem (so we are in cloud mode or 
		 * hybrid mode), we need an SSH interface configured for remote agents to
		 * connect to.
		 */
		
		var mode = resolveMode();
		// Every mode other than ON_PREM, that is CLOUD and HYBRID, needs an interface that agents
		// can dial into.
		if(mode != VPNMode.ON_PREM) { 
			LOG.info("VPN mode is {}, so we need an SSH interface. Checking for one .. ", mode);
			var found = false;
			for(var i : sshInterfaceService.allObjects()) {
				if(i instanceof VPNNodeAgentInterface) {
					found = true;
					break;
				}
			}
			// An interface is created only when none of this type exists, so repeated
			// configuration updates never add duplicates.
			if(!found) {
				var newInterface = new VPNNodeAgentInterface();
				newInterface.setAddressToBind("0.0.0.0");
				newInterface.setName("VPN Node Agents");
				newInterface.setPortToBind(5022);
				newInterface.setSecurityLevel(SecurityLevel.PARANOID);
				sshInterfaceService.saveOrUpdate(newInterface);
			}
		} else { 
			LOG.info("VPN mode is now {}, removing any SSH interfaces ..", mode);
			// Only interfaces of the node agent type are deleted; other SSH interfaces stay.
			sshInterfaceService.streamAll().
					filter( iface -> iface instanceof VPNNodeAgentInterface ).
					forEach(sshInterfaceService::deleteObject);
		}
	}
	

	/**
	 * CLOUD yields only attached agents, ON_PREM only the local service, and HYBRID both. For
	 * example, HYBRID with three stored agents of which two are attached gives three services: two
	 * remote and one local. Stored agents that are not attached are skipped.
	 */
	@Override
	public Stream<PlatformService<?>> allPlatformServices() {
		return tenantService.asSystem(() -> {
			
			var ps = new ArrayList<PlatformService<?>>();
			
			var mode = resolveMode();
			if(mode == VPNMode.CLOUD || mode == VPNMode.HYBRID) {
				ps.addAll(streamAll().
						map(nag -> getAttachedNodeAgent(nag)).
						filter(Optional::isPresent).
						map(Optional::get).
						map(AttachedVPNNodeAgent::getPlatformService).
						toList());
			}
			if(mode == VPNMode.ON_PREM || mode == VPNMode.HYBRID) {
				localPlatformService().ifPresent(ps::add);
			}
			
			return ps.stream();
		});
	}

	/**
	 * The device stored on the connection comes from the connection's username, while the map key
	 * is the UUID of the nodeAgent argument. Lookups by agent compare the connection property, not
	 * the key.
	 */
	@Override
	public void attachToNodeAgent(String busAddress, VPNNodeAgent nodeAgent, SshConnection con) {
		
		var client = new AttachedVPNNodeAgent(busAddress, localPlatformService, nodeAgent, con, vpnContext);		

		/* Resolve the device and its tenant from the connection's username */
		var origin = findOrigin(con.getUsername());
		var device = origin.nodeAgent();
		
		// getAttachedNodeAgent(VPNNodeAgent) and updateActiveNodeAgentDevice both read this
		// property to match connections to agents.
		con.setProperty(VPNNodeAgent.class.getSimpleName(), device);
		
		// A reconnect may attach before the old connection is detached; the client it replaces is closed.
		var replaced = attachedNodeAgentsByUUID.put(nodeAgent.getUuid(), client);
		if(replaced != null)
			replaced.close();
		
		if(LOG.isInfoEnabled())
			LOG.info("Attached to node agent {} @ {} in tenant {}", device.getName(), origin.tenant().getName(), getCurrentTenant().getName());
		
		// The attached event is published in the device's own tenant, and closing the context
		// restores the caller's tenant afterwards.
		try(var ctx = tenantService.tenant(origin.tenant())) {
			eventService.publishEvent(new VPNNodeAgentAttachedEvent(nodeAgent));
		}
	}

	@Override
	public void deleteAll() {
		// Every connection is dropped, its client closed and the map cleared without publishing
		// detached events, unlike deleteObject.
		attachedNodeAgentsByUUID.values().forEach(a -> a.getConnection().disconnect());
		attachedNodeAgentsByUUID.values().forEach(AttachedVPNNodeAgent::close);
		attachedNodeAgentsByUUID.clear();
		super.deleteAll();
	}

	@Override
	public void deleteObject(VPNNodeAgent object) {
		if(LOG.isInfoEnabled())
			LOG.info("Disconnecting VPN Node agent {}", object.getName());
		// The connection is dropped first; detachFromNodeAgent then removes the map entry and
		// publishes the event, and only after that is the stored record deleted.
		getAttachedNodeAgent(object).ifPresent(attached -> attached.getConnection().disconnect());
		detachFromNodeAgent(object);
		super.deleteObject(object);
	}

	@Override
	public void detachFromNodeAgent(VPNNodeAgent agent) {
		// The detached event is published even when nothing was attached. The finally block still
		// closes the removed client if a listener throws.
		var attachedAgent = attachedNodeAgentsByUUID.remove(agent.getUuid());
		try {
			eventService.publishEvent(new VPNNodeAgentDetachedEvent(agent));
		}
		finally {
			if(attachedAgent != null)
				attachedAgent.close();
		}
	}

	/**
	 * The helper parses the username into a spec, and the context it opens makes getCurrentTenant
	 * return the tenant the device is found in. getNodeAgentByName throws ObjectNotFoundException
	 * when no record matches, as rename relies on, so an unknown device makes the attach fail.
	 */
	private VPNNodeAgentOrigin findOrigin(String username) {
		var spec = helper.userSpec(username);
		try(var ctx = helper.tryAsTenantOrSystem(spec)) {
			return new VPNNodeAgentOrigin(username, getNodeAgentByName(spec.device()), tenantService.getCurrentTenant());
		}
	}

	@Override
	public PlatformService<?> forDevice(NetworkDevice device) {
		return forNetwork(device.getClient().getNetwork());
	}

	/**
	 * A network without a node agent uses the local service, which throws in CLOUD mode. A network
	 * with an agent needs that agent to be attached, or an IllegalStateException is thrown.
	 */
	@Override
	public PlatformService<?> forNetwork(Network network) {
		
		if(network.getNodeAgent() == null) {
			return localPlatformServiceOrFail();
		}
		else {
			return getAttachedNodeAgent(network).map(AttachedVPNNodeAgent::getPlatformService).orElseThrow(() -> new IllegalStateException("No platform service for node."));
		}
	}

	@Override
	public Optional<AttachedVPNNodeAgent> getAttachedNodeAgent(NetworkDevice dev) {
		/* This may be from a network. A network is attached to a node or to local */
		return getAttachedNodeAgent(dev.getClient().getNetwork());
	}

	/**
	 * map(e -> e) only widens the attached client to PlatformServiceSupplemental. The local
	 * supplemental is returned whatever the mode, unlike localPlatformService.
	 */
	@Override
	public Optional<PlatformServiceSupplemental> supplementalFor(NetworkDevice dev) {
		if(dev.getClient().getNetwork().getNodeAgent() == null) {
			return Optional.of(localPlatformServiceSupplemental());
		} else {
			return getAttachedNodeAgent(dev).map(e -> e);
		}
	}
	
	@Override
	public Optional<PlatformServiceSupplemental> supplementalFor(Network nwk) {
		if(nwk.getNodeAgent() == null) {
			return Optional.of(localPlatformServiceSupplemental());
		} else {
			return getAttachedNodeAgent(nwk).map(e -> e);
		}
	}

	/**
	 * The IllegalArgumentExceptions thrown inside the try are not caught, because only
	 * ObjectNotFoundException is handled. An unused name is therefore the only path that reaches
	 * the save.
	 */
	@Override
	public void rename(VPNNodeAgent device, String newName) {
		try {
			if(newName.equals(device.getName())) {
				throw new IllegalArgumentException(MessageFormat.format("The device is already named ''{0}''.", newName));
			}

			getNodeAgentByName(newName);
			
			/* If the call above doesnt throw an Object not found, then we know we already have 
			 * an entity called that name
			 */
			throw new IllegalArgumentException(MessageFormat.format("A device named ''{0}'' already exists.", newName));
		}
		catch(ObjectNotFoundException onfe) {
			/* This is the main (good) path */
		}
		device.setName(newName);
		saveOrUpdate(device);
		// Replaces the device object held on the live connection so that lookups comparing it see
		// the renamed record.
		updateActiveNodeAgentDevice(device);
	}

	@Override
	public Optional<AttachedVPNNodeAgent> getAttachedNodeAgent(Network network) {
		/* A network is attached to a node or to local */
		return network.getNodeAgent() == null ? Optional.empty() : getAttachedNodeAgent(network.getNodeAgent());
	}

	/**
	 * A linear scan that compares each connection's stored device with Objects.equals, instead of
	 * looking up the map key.
	 */
	@Override
	public Optional<AttachedVPNNodeAgent> getAttachedNodeAgent(VPNNodeAgent nodeAgent) {
		for(var agent : attachedNodeAgentsByUUID.values()) {
			var otherDevice = (VPNNodeAgent) agent.getConnection().getProperty(VPNNodeAgent.class.getSimpleName());
			if(Objects.equals(nodeAgent,otherDevice)) {
				return Optional.of(agent);
			}
		}
		return Optional.empty();
	}
	

	/**
	 * Returns null rather than an empty Optional when the UUID is not attached.
	 */
	@Override
	public AttachedVPNNodeAgent getAttachedVPNNodeAgentByUUID(String uuid) {
		return attachedNodeAgentsByUUID.get(uuid);
	}

	@Override
	public Collection<AttachedVPNNodeAgent> getAttachedVPNNodeAgents() {
		permissionService.assertAdministrator();
		// The view cannot be modified, but it reflects later attaches and detaches because it is
		// backed by the map.
		return Collections.unmodifiableCollection(attachedNodeAgentsByUUID.values());
	}

	@Override
	public VPNNodeAgent getNodeAgentByName(String agentName) {
		return nodeAgents.get(VPNNodeAgent.class, SearchField.eq("name", agentName));
	}

	protected Class<VPNNodeAgent> getResourceClass() {
		return VPNNodeAgent.class;
	}

	public String getResourceKey() {
		return "vpnNodeAgents";
	}
	
	public long getTotalResources() {
		return nodeAgents.count(VPNNodeAgent.class);
	}

	@Override
	public boolean isAttached(String uuid) {
		return attachedNodeAgentsByUUID.containsKey(uuid);
	}

	public boolean isEnabled() {
		return applicationService.getBean(FeatureEnablementService.class).isEnabled("VPNNodeAgents");
	}

	/**
	 * The value is empty only in CLOUD mode; Optional.ofNullable turns the lambda's null into
	 * empty.
	 */
	@Override
	public Optional<PlatformService<?>> localPlatformService() {
		return Optional.ofNullable(tenantService.asSystem(() -> { 
			if(resolveMode() == VPNMode.CLOUD){
				return null;
			}
			else {
				return applicationService.getBean(PlatformService.class);
			}
		}));
	}
	
	private PlatformService<?> localPlatformServiceOrFail() {
		return localPlatformService().orElseThrow(() -> new IllegalStateException("No local VPN platform services. Check VPN Mode configuration, the mode must be HYBRID or ON_PREM"));
	}

	@PostConstruct
	private void postConstruct() {
	}

	/**
	 * The count covers all stored agents. FREE and FOUNDATION allow one, so a second registration
	 * fails with one existing. PROFESSIONAL allows one while in evaluation and three otherwise, so
	 * with a count of 3 the fourth is refused. PROFESSIONAL_PLUS allows ten, and every other
	 * licensed edition is unlimited.
	 */
	@Override
	public VPNNodeAgent registerNode(User user, String agentName, String publicKey, String deviceInfo, long saslUid) {
		
		if(agentName.equals("local")) {
			throw new IllegalArgumentException("That agent name is reserved.");
		}
		
		var featureService = App.bean(FeatureEnablementService.class);
		var count = objectDatabase.count(VPNNodeAgent.class);
		
		switch(featureService.edition()) {
		case UNLICENSED:
			throw new ObjectException(getResourceKey(), "error.cannotCreateUnlicensed");
		case FREE:
		case FOUNDATION:
			if(count >= 1) {
				throw new ObjectException(getResourceKey(), "error.cannotCreateMultiple");
			}
			break;
		case PROFESSIONAL:
      if(count >= 1 && featureService.isEvaluation()) {
        throw new ObjectException(getResourceKey(), "error.cannotCreateMultiple");
      }
      if(count >= 3) {
        throw new ObjectException(getResourceKey(), "error.cannotCreateProfessional");
      }
      break;
		case PROFESSIONAL_PLUS:
			if(count >= 10) {
				throw new ObjectException(getResourceKey(), "error.cannotCreateProfessionalPlus");
			}
			break;
		default:
			break;
		}

		var device = new VPNNodeAgent();
		device.setSaslUid(saslUid);
		device.setName(agentName);
		device.setPublicKey(publicKey);
		device.setUser(user);
		// The port is taken from the first node agent interface seen in the system tenant. If no
		// interface matches, no port is set and the check below rejects a port of 0.
		try(var ctx = tenantService.systemTenant()) {
			for(var i : sshInterfaceService.allObjects()) {
				if(i instanceof VPNNodeAgentInterface) {
					device.setIfacePort(i.getActualPortToBind());
					break;
				}
			}
			if(device.getIfacePort() == 0) {
				throw new IllegalStateException("No SSH interface is configured.");
			}
		}
		device.setDeviceInfo(deviceInfo);

		// This save happens after the system tenant context has closed, so it runs in the caller's
		// tenant.
		nodeAgents.saveOrUpdate(device);
		return device;
	}
	
	/**
	 * The "connected" column shows a green icon with the agent's OS name and version when it is
	 * OK, a warning style when it is not, and red when it is not attached. Missing properties show
	 * as "Unknown OS" and "0.0.0". "remoteIp" shows only for attached agents, and every other
	 * column gets an empty span.
	 */
	public Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate) {

		var device = getAttachedVPNNodeAgentByUUID(obj.getUuid());
		
		if(column.equals("connected")) {
			
			var row = Html.div();
			if(device != null) {

				/* Get any cluster nodes that are offline */
				var offlineClusterConnections = device.getClusterConnections().
						stream().
						filter(clstrNode -> !clstrNode.isActive()).
						filter(clstrNode -> !clstrNode.getServerId().equals(clusterManager.getServerId())).
						toList();				
				
				if(device.isOK()) {
					row.appendChild(Html.i("fa-solid", "fa-circle-nodes", "text-success"));
					row.appendChild(Html.span(String.format(" %s %s", device.getSystemProperties().getOrDefault("os.name", "Unknown OS"), device.getSystemProperties().getOrDefault("os.version", "0.0.0"))));
				}
				else {
					row.addClass("text-warning");					
					row.appendChild(Html.i("fa-solid", "fa-circle-nodes"));
				}
				
				/* Add them on beneath */
				if(offlineClusterConnections.size() > 0) {
					var warning = Html.i18n(getResourceKey(), "vpnNodeAgents.clusterNodesOffline");
					warning.addClass("text-muted");
					warning.addClass("mt-3");
					var warnDiv = Html.div("mt-3");
					warnDiv.appendChild(warning);
					var nodes = Html.ul("text-muted", "list-group", "list-group-flush");
					offlineClusterConnections.forEach( clstrNode -> { 
						var li = Html.li("list-group-item");
						var bdg = Html.i18n(getResourceKey(), "vpnNodeAgents.offline");
						bdg.addClass("badge");
						bdg.addClass("bg-warning");
						li.appendChild(bdg);
						var spn = Html.span(String.format("%s:%d", clstrNode.getHostname(), clstrNode.getPort()));
						spn.addClass("ms-3");
						li.appendChild(spn);
						nodes.appendChild(li);
					});
					// The status row is wrapped in a new container so the warning and the list of
					// offline nodes appear beneath it.
					var flex = Html.div();
					flex.appendChild(row);
					flex.appendChild(warnDiv);
					flex.appendChild(nodes);
					row = flex;
				}
				
			}
			else {
				row.addClass("text-danger");				
				row.appendChild(Html.i("fa-solid", "fa-circle-nodes"));
			}
			
			return row;
		}
		else if(device != null && column.equals("remoteIp")) {
			return Html.span(device.getRemoteAddress());
		}
		else {
			return Html.span("");
		}
	}

	/**
	 * Saves straight to the agent database and returns the record's UUID.
	 */
	@Override
	public String saveOrUpdate(VPNNodeAgent device) {
		nodeAgents.saveOrUpdate(device);
		return device.getUuid();
	}

	@Override
	public SshKeyPair serverKey() {
		return serverKey;
	}

	/**
	 * An existing key file is parsed into the key pair, and a passphrase failure becomes an
	 * IllegalArgumentException that stops startup. A missing file is replaced by a newly generated
	 * ECDSA 521 key written to the same path.
	 */
	@PostConstruct
	private void setup() throws IOException, SshException {
		File keyFilename = new File(ApplicationProperties.getConfdFolder(), "vpnnodeagent_host_key_ecdsa_521");
		if(keyFilename.exists()) {
			try(FileInputStream in = new FileInputStream(keyFilename)) {
				serverKey = SshPrivateKeyFileFactory.parse(in).toKeyPair("");
			} catch (InvalidPassphraseException e) {
				throw new IllegalArgumentException("Could not read server key. A key will be generated if you remove this file, "
						+ "but all VPN node agents connected to this cloud server will have to be re-authenticated.", e);
			}
		}
		else {
			serverKey = SshServerContext.generateKeyFiles(keyFilename, "ecdsa", 521, 1);
		}
	}
	
	/**
	 * Only the agent's owning user, compared with equals, may change its public key and device
	 * info. An unknown name throws from getNodeAgentByName.
	 */
	@Override
	public VPNNodeAgent updateNode(User user, String agentName, String publicKey, String deviceInfo) {
		var device = getNodeAgentByName(agentName);
		if(!device.getUser().equals(user)) {
			throw new IllegalArgumentException("Not owner.");
		}
		
		device.setPublicKey(publicKey);
		device.setDeviceInfo(deviceInfo);
		nodeAgents.saveOrUpdate(device);
		return device;
	}

	@Override
	public PlatformServiceSupplemental localPlatformServiceSupplemental() {
		return localPlatformServiceSupplemental;
	}

	/**
	 * Requires a session. With no best agent it falls back to the local service, which is empty in
	 * CLOUD mode. A chosen agent that is not attached gives an empty result.
	 */
	@Override
	public Optional<PlatformService<?>> currentPlatformService() {
		if(Session.getOr().isPresent()) {
			var nag = bestNodeAgent();
			if(nag.isEmpty()) {
				return localPlatformService();
			}
			else {
				return nag.map(n -> getAttachedNodeAgent(n)).
						filter(Optional::isPresent).
						map(Optional::get).
						map(AttachedVPNNodeAgent::getPlatformService);
			}
		}
		else {
			throw new IllegalStateException("The current platform service may only be retrieved in the context of a session.");
		}
	}

	/**
	 * Same choice as currentPlatformService, except that the no-agent fallback is never empty.
	 */
	@Override
	public Optional<PlatformServiceSupplemental> currentPlatformServiceSupplemental() {
		if(Session.getOr().isPresent()) {
			var nag = bestNodeAgent();
			if(nag.isEmpty()) {
				return Optional.of(localPlatformServiceSupplemental());
			}
			else {
				return nag.map(n -> getAttachedNodeAgent(n)).
						filter(Optional::isPresent).
						map(Optional::get);
			}
		}
		else {
			throw new IllegalStateException("The current supplemental platform service may only be retrieved in the context of a session.");
		}
	}
	
	@Override
	public PlatformServiceSupplemental supplementalFor(Optional<VPNNodeAgent> nodeAgent) {
		if(nodeAgent.isPresent()) {
			// Optional.get throws NoSuchElementException when the given agent is not attached.
			return getAttachedNodeAgent(nodeAgent.get()).get();
		} else {
			return localPlatformServiceSupplemental();
		}
	}

	@Override
	public VPNMode resolveMode() {
		// The system property nodal.preferredMode, defaulting to ON_PREM, is the preference that
		// VPNProduct resolves into the effective mode. A name that is not a VPNMode makes valueOf
		// throw.
		return app.getBean(VPNProduct.class).resolveMode(VPNMode.valueOf(System.getProperty("nodal.preferredMode", VPNMode.ON_PREM.name())));
	}
	
	@Override
	public Set<VPNMode> vpnModes() {
		return app.getBean(VPNProduct.class).getModes();
	}

	@Override
	public boolean isSystemTenantVPNAllowed() {
		// The system tenant may run a VPN in ON_PREM mode, or in any mode when licensing is not
		// per tenant.
		return (resolveMode() == VPNMode.ON_PREM || !licenseService.isLicensedPerTenant());
	}
	
	/**
	 * Uses the agent from the current context when one is set. Otherwise, only in CLOUD mode, the
	 * loop returns the first stored agent, and there is none when no agents exist.
	 */
	private Optional<VPNNodeAgent> bestNodeAgent() {
		return VPNNodeAgent.get().or(() -> {
			switch(resolveMode()) {
			case CLOUD:
				/* First node agent */
				for(var nag : allObjects()) {
					return Optional.of(nag);
				}
				break;
			default:
				break;
			}
			
			return Optional.empty();
		});
	}

	/**
	 * Matches by UUID, not equals, and replaces only the first matching connection's device.
	 */
	private void updateActiveNodeAgentDevice(VPNNodeAgent device) {
		for(var client : attachedNodeAgentsByUUID.values()){
			var otherDevice = (VPNNodeAgent) client.getConnection().getProperty(VPNNodeAgent.class.getSimpleName());
			if(device.getUuid().equals(otherDevice.getUuid())) {
				client.getConnection().setProperty(VPNNodeAgent.class.getSimpleName(), device);
				break;
			}
		}
	}
	

}
