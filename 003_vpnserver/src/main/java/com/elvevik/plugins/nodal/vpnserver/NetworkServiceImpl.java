/*
 * Manages the lifecycle of VPN networks and keeps the platform's WireGuard-style adapters in line
 * with the stored networks, clients and devices. Before a network is saved it is validated and
 * defaulted: its interface name and address range must not clash with other networks, the
 * deployment mode decides whether a node agent is required, and free ports and a key pair are
 * assigned. Starting a network gives each device an address lease from a pool, builds the
 * adapter's peers from the authorized devices, then opens the VPN and applies NAT on the
 * platform's task queue. The running state, including the pool and a periodic monitor task, is
 * kept in the network state service. The monitor schedules one de-authorization timer per inactive
 * non-permanent device in the shared tasks map. Listeners registered at startup stop, wipe devices
 * and restart networks when networks, clients, server LAN settings or node agents change.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.events.ObjectUpdateEvent;
import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.template.DynamicColumnService;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Html;
import com.elvevik.nodal.core.lib.NATMode;
import com.elvevik.nodal.core.lib.NetworkInterfaceInfo;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.nodal.core.lib.Vpn;
import com.elvevik.nodal.core.lib.VpnAdapter;
import com.elvevik.nodal.core.lib.VpnAdapterConfiguration;
import com.elvevik.nodal.core.lib.VpnConfiguration;
import com.elvevik.nodal.core.lib.VpnPeerInformation;
import com.elvevik.nodal.core.lib.ipmath.AbstractIp;
import com.elvevik.nodal.core.lib.ipmath.AbstractIpRange;
import com.elvevik.nodal.core.lib.util.IpUtil;
import com.elvevik.nodal.core.lib.util.Keys;
import com.elvevik.plugins.nodal.vpnserver.events.NetworkStartedEvent;
import com.elvevik.plugins.nodal.vpnserver.events.NetworkStoppedEvent;
import com.elvevik.plugins.nodal.vpnserver.ip.IpAddressPool;
import com.elvevik.plugins.nodal.vpnserver.ip.IpLease;
import com.elvevik.plugins.nodal.vpnserver.ip.IpUtils;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgent;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentAttachedEvent;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentDetachedEvent;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.freedesktop.dbus.exceptions.NotConnected;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service that is also tenant-aware, a startup hook and a renderer of dynamic table
 * columns. Most work on a network's adapter is handed to that network's platform queue, and the
 * tenant is re-entered there explicitly.
 */
@Service
public class NetworkServiceImpl extends AbstractUUIDObjectServceImpl<Network> implements NetworkService, TenantAware, DynamicColumnService, StartupAware {

    static Logger LOG = LoggerFactory.getLogger(NetworkServiceImpl.class);

    @Autowired
    private Driver driver;

    @Autowired
    private EventService eventService;

    @Autowired
    private RoleService roleService;

    @Autowired
    private TenantAwareObjectDatabase<NetworkClient> clientDatabase;

    @Autowired
    private TenantAwareObjectDatabase<NetworkDevice> deviceDatabase;

    @Autowired
    private TenantAwareObjectDatabase<Network> networkDatabase;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private I18nService i18nService;

    @Autowired
    private VPNNodeAgentService nodeAgentService;

    @Autowired
    private AuthenticationPolicyService policyService;

    @Autowired
    private PermissionService permissionService;

    @Autowired
    private NetworkInterfaceService networkInterfaceService;

    @Autowired
    private NetworkClientService networkClientService;

    @Autowired
    private NetworkStateService networkStateService;

    @Autowired
    private SingletonObjectDatabase<VPNConfiguration> config;

    /**
     * De-authorization timers keyed by device public key. Each entry keeps the expiry instant its
     * timer was scheduled for, so a later sweep can tell whether the timer is stale. The map is
     * read and written from queued tasks and listeners, so it is wrapped to synchronize each
     * single call.
     */
    private final Map<String,Inactivity> tasks = Collections.synchronizedMap(new HashMap<>());

    /**
     * A device that is not permanent is deleted outright, so it has to be recreated to connect
     * again. A permanent device is only marked de-authorized and saved. Either way it stops being
     * added as a peer the next time the adapter is built. A device that is already de-authorized
     * is rejected with IllegalStateException.
     */
    @Override
    public void deauthorize(NetworkDevice device) {

        if(device.isAuthorized()) {
            if(device.getClient().getLongevity()!=Longevity.PERMANENT) {
                LOG.info("De-authorzing {} device {} deletes it.", device.getClient().getLongevity(), device.getPublicKey());
                deviceDatabase.delete(device);
            }
            else {
                device.deauthorize();
                deviceDatabase.saveOrUpdate(device);
            }
        }
        else {
            throw new IllegalStateException("Already de-authorized");
        }
    }

    /**
     * Creates the default system VPN client policy for a tenant only if none exists yet under the
     * policy's resource key. Running it again for the same tenant therefore changes nothing. The
     * policy requires a password, shows it on the first page and applies to the everyone role.
     */
    @Override
    public void initializeTenant(Tenant tenant, boolean newSchema) {

        if(!policyService.hasPolicy(VPNAuthenticationPolicy.RESOURCE_KEY)) {
            VPNAuthenticationPolicy policy = new VPNAuthenticationPolicy();
            policy.setName("VPN Client Policy");
            policy.setPasswordOnFirstPage(true);
            policy.setPasswordRequired(true);
            policy.setSystem(true);
            policy.setRoles(Arrays.asList(roleService.getEveryoneRole()));
            policyService.saveOrUpdate(policy);
        }
    }

    /**
     * A device counts as connected only when its network has running state, the VPN knows its
     * public key, a handshake has happened, and that handshake is recent. For example, with a
     * handshake timeout of 180, a handshake 100 seconds ago gives 100 < 180, so true; one 200
     * seconds ago gives false.
     */
    @Override
    public boolean isConnected(NetworkDevice device) {
        var client = device.getClient();
        var network = client.getNetwork();
        var state = networkStateService.get(network);
        if(state != null) {
           try {
               var peerOr = state.vpn().information().peer(device.getPublicKey());
               if(!peerOr.isPresent()) {
                   return false;
               }
               var peer = peerOr.get();
               var lastHandshake = peer.lastHandshake();
               // An epoch second of 0 means the peer has never completed a handshake.
               if(lastHandshake.getEpochSecond() == 0) {
                   return false;
               }
               return  ( Instant.now().getEpochSecond() - lastHandshake.getEpochSecond()) < client.getHandshakeTimeout();
           } catch (IOException e) {
               // The warning is logged only when debug is enabled; otherwise a failure to read
               // peer status silently ends as not connected.
               if(LOG.isDebugEnabled()) {
                   LOG.warn("Failed to get status of peer.", e);
               }
           }
        }
        return false;
    }

    /**
     * Steps run in this order: apply the configured default gateway, initialise local networks,
     * then register the event listeners. The listeners are therefore attached only after the local
     * networks have been initialised.
     */
    @Override
    public void onApplicationStartup() {

        /* Set the default gateway for this application host, if configured */
        try(var ctx = permissionService.systemContext()) {
            var vpnConfig = config.getObject(VPNConfiguration.class);
            // The gateway is applied only when both the gateway address and the gateway interface
            // are non-blank.
            if(StringUtils.isNotBlank(vpnConfig.getGatewayAddress()) && StringUtils.isNotBlank(vpnConfig.getGatewayInterface())) {
                // Each platform service is handled on its own. One where the interface is missing
                // only gets a warning, and a failure on one is logged without stopping the others.
                nodeAgentService.allPlatformServices().forEach(platformService -> {
                    if(platformService.addressExists(vpnConfig.getGatewayInterface())) {
                        try {
                            LOG.info("Application set default gateway of {} via {}", vpnConfig.getGatewayInterface(),
                                    vpnConfig.getGatewayAddress());
                            platformService.defaultGateway(Optional.of(
                                    new PlatformService.Gateway(
                                            vpnConfig.getGatewayInterface(),
                                            vpnConfig.getGatewayAddress()
                                    )
                            ));
                        }
                        catch(Exception e) {
                            LOG.error("Failed to set default gateway.", e);
                        }
                    } else {
                        LOG.warn("Application set default gateway of {} via {} does not exist, ignoring", vpnConfig.getGatewayInterface(),
                                vpnConfig.getGatewayAddress());
                    }
                });
            }
        }

        // Initialise any local networks
        networkDatabase.list(Network.class).forEach(nwk -> {

            // A network with no node agent runs on the local platform and is initialised now. A
            // node-bound network waits for nodeAttached when its agent connects.
            if(nwk.getNodeAgent() == null) {
                LOG.info("Initialising local network {}.", nwk.getName());
                try {
                    initNetwork(nwk);
                } catch(IllegalStateException ise) {
                    if(LOG.isDebugEnabled()) {
                        LOG.error("Failed to initialise local platform service, probably misconfiguration. Networks exist that are "
                        + "configured to use the local platform, be the mode prevents this. Try changing the mode to HYBRID, and "
                        + "correcting network interfaces to use nodes. ", ise);
                    }
                    else {
                        LOG.error("Failed to initialise local platform service, probably misconfiguration. Networks exist that are "
                                        + "configured to use the local platform, be the mode prevents this. Try changing the mode to HYBRID, and "
                                        + "correcting network interfaces to use nodes. {}", ise.getMessage());
                    }
                }
            }
            else {
                LOG.info("Skipping initialised of network {}, as it attached to a node. Waiting for node to reconnect.", nwk.getName());
            }
        });
        eventService.created(Network.class, evt -> networkCreated(evt));
        eventService.updated(VPNConfiguration.class, evt -> configurationChanged(evt));
        eventService.updated(NetworkClient.class, evt -> networkClientUpdated(evt));
        eventService.updated(Network.class, evt -> networkUpdated(evt));
        eventService.deleted(Network.class, evt -> networkDeleted(evt));

        eventService.on(VPNNodeAgentAttachedEvent.class, evt -> nodeAttached(evt));
        eventService.on(VPNNodeAgentDetachedEvent.class, evt -> nodeDetached(evt));
        // When a device is deleted, its pending inactivity timer is cancelled on its platform
        // queue. This throws if no platform service can be found for the device. cancel(false)
        // does not interrupt a timer that is already running.
        eventService.deleted(NetworkDevice.class, evt -> {
            nodeAgentService.supplementalFor(evt.getObject()).
                    orElseThrow(() -> new IllegalStateException("Cannot find platform service for this network, is the node down?"))
                    .getQueue().execute(() -> {
                        // Removed by public key, the same key checkPeerInactivity uses when it
                        // stores the timer.
                        var inactivity = tasks.remove(evt.getObject().getPublicKey());
                        if(inactivity!=null) {
                            inactivity.task.cancel(false);
                        }
                    });
        });
    }

    /**
     * Resolves the network behind the table row by its UUID and builds the HTML for one of four
     * column keys. Any other key throws UnsupportedOperationException.
     */
    @Override
    public Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate) {

        Network network = getObjectByUUID(obj.getUuid());

        switch(column) {
            // Shows the driver's endpoint text, a muted separator, then either the node agent link
            // or the local label.
            case "endpoint" -> {
                var span = new Element("span");
                span.appendChild(Html.span(driver.endpoint(network, "")));
                span.appendChild(Html.span("  @  ", "text-muted", "ml-1", "mr-1"));
                span.appendChild(createNodeHtml(column, obj, network));
                return span;
            }
            case "pool" -> {
                return Html.span(network.getPoolRange());
            }
            case "activity" -> {
                // The TX and RX series ids and usage URLs are keyed by the network's interface
                // name, so each network row points its chart at its own interface counters.
                var tx = Html.div("jad-micro-usage-series")
                        .attr("id", "networksMicroUsageTX-" + network.getIface())
                        .attr("data-micro-usage-series-name", "TX")
                        .attr("data-micro-usage-chart-url", "/app/api/usage/all/vpn,MINUTE," + network.getIface() + ",txbps/1");
                var rx = Html.div("jad-micro-usage-series")
                        .attr("id", "networksMicroUsageRX-" + network.getIface())
                        .attr("data-micro-usage-series-name", "RX")
                        .attr("data-micro-usage-chart-url", "/app/api/usage/all/vpn,MINUTE," + network.getIface() + ",rxbps/1");
                // The wrapping chart element asks for a refresh every 60 and holds both series.
                return Html.div("jad-micro-usage-chart")
                        .attr("id", "networksMicroUsage")
                        .attr("data-micro-usage-chart-refresh", "60")
                        .attr("data-micro-usage-chart-name", "networksMicroUsage")
                        .appendChild(tx)
                        .appendChild(rx);
            }

            // A switch whose data attribute carries the network name. The icon colour and checked
            // state reflect whether the network is running.
            case "running" -> {

                var span = new Element("span");
                span.addClass("form-check").addClass("form-switch");
                var input = Html.input("checkbox", "enableNet", "");
                input.addClass("enableDisableNet");
                input.dataset().put("net", network.getName());

                // With its node agent attached, the network is green and checked when active, red
                // otherwise. Without an attached agent, a local network follows the same rule. A
                // node-bound network whose agent is offline gets a warning icon and an offline
                // badge, and its switch is disabled.
                nodeAgentService.getAttachedNodeAgent(network).ifPresentOrElse(nag -> {

                    if (networkStateService.isActive(network)) {
                        span.appendChild(Html.i("fa-solid", "fa-network-wired", "text-success", "me-1"));
                        input.attr("checked", "");
                    } else {
                        span.appendChild(Html.i("fa-solid", "fa-network-wired", "text-danger", "me-1"));
                    }

                }, () -> {
                    if (network.getNodeAgent() == null) {

                        if (networkStateService.isActive(network)) {
                            span.appendChild(Html.i("fa-solid", "fa-network-wired", "text-success", "me-1"));
                            input.attr("checked", "");
                        } else {
                            span.appendChild(Html.i("fa-solid", "fa-network-wired", "text-danger", "me-1"));
                        }
                    } else {
                        span.appendChild(Html.i("fa-solid", "fa-network-wired", "text-warning", "me-1"));
                        span.appendChild(Html.i18n("networks", "node.offline").addClass("badge round-pill bg-warning"));
                        input.attr("disabled", "");
                    }
                });

                input.attr("role", "switch");
                input.addClass("form-check-input");
                span.appendChild(input);

                return span;
            }
            default -> {
                throw new UnsupportedOperationException(column + " is not a known dynamic column!");
            }
        }
    }

    /**
     * A network with no node agent shows the local label. Otherwise it links to the node agent's
     * view page by UUID, labelled with the agent's name.
     */
    private Element createNodeHtml(String column, AbstractObject obj, Network network) {
        if(network.getNodeAgent()==null) {
            return Html.i18n("networks", "node.local");
        }
        else {
            return Html.a("/app/ui/view/vpnNodeAgents/" + network.getNodeAgent().getUuid(), column).text(network.getNodeAgent().getName());
        }
    }

    /**
     * Validates and fills in a network before it is persisted. Any rule violation throws
     * IllegalStateException with a localised message, so nothing is saved. The existing record is
     * excluded from the clash checks, so updating a network never conflicts with its own stored
     * copy.
     */
    @Override
    protected void beforeSave(Network network) {

        // A blank UUID means a new network, so there is nothing to exclude.
        Network existing = StringUtils.isBlank(network.getUuid()) ? null : getObjectByUUID(network.getUuid());
        var exclude =  existing == null ? new Network[0] : new Network[] { existing };
        // Whether a node agent is set decides the scope of the name and range checks. With an
        // agent present only the current tenant's networks are compared; without one, every
        // tenant's networks are.
        var nag = Optional.ofNullable(network.getNodeAgent());

        // Check network name is not in use
        if(!validateNetworkName(nag, network.getName(), exclude)) {
            throw new IllegalStateException(i18nService.format("networkMain", Locale.getDefault(), "validation.networkNameInUse", network.getName()));
        }

        // CLOUD mode needs a node agent and ON_PREM mode forbids one. Every other mode accepts
        // either.
        var mode = nodeAgentService.resolveMode();
        switch (mode) {
            case CLOUD -> {
                if(network.getNodeAgent()==null) {
                    throw new IllegalStateException(i18nService.format("networkMain", Locale.getDefault(), "validation.cloudNodeAgentRequired", network.getName()));
                }
            }
            case ON_PREM -> {
                if(network.getNodeAgent()!=null) {
                    throw new IllegalStateException("No node agent is allowed in on-prem mode.");
                }
            }
            default -> {
            }
        }

        // Bind port automatic if not selected
        if(network.getBindPort() == 0) {
            network.setBindPort(nextFreePort(nag));
        }
        // This runs after the bind port is resolved, so a 0 external port copies the final bind
        // port. For example, bind 0 and external 0 become bind N and external N, where N is the
        // port just chosen.
        if(network.getExternalPort() == 0) {
            network.setExternalPort(network.getBindPort());
        }

        // A RANGE pool is checked as a "start-end" string and a CIDR pool by its CIDR. Other pool
        // types skip the overlap check.
        if(PoolType.RANGE.equals(network.getPoolType())) {
            if(!validateRange(nag, network.getRangeStart() + "-" + network.getRangeEnd(), exclude)) {
                throw new IllegalStateException(i18nService.format("networkMain", Locale.getDefault(), "validation.networkRangeInUse", network.getName(), network.getRangeStart(), network.getRangeEnd()));
            }
        }
        else if(PoolType.CIDR.equals(network.getPoolType())) {
            if(!validateRange(nag, network.getCidr(), exclude)) {
                throw new IllegalStateException(i18nService.format("networkMain", Locale.getDefault(), "validation.networkCidrInUse", network.getName(), network.getCidr()));
            }
        }

        // The interface name is derived from the network name on every save, so renaming a network
        // also renames its interface. validateNetworkName compares these derived names.
        network.setIface(Driver.networkNameToIface(network.getName()));

        // A key pair is generated only when no private key is stored, so an existing network keeps
        // its keys across updates.
        if(StringUtils.isBlank(network.getPrivateKey())) {
            var pair = Keys.genkey();
            network.setPrivateKey(pair.getBase64PrivateKey());
            network.setPublicKey(pair.getBase64PublicKey());
        }
    }

    @Override
    protected Class<Network> getResourceClass() {
        return Network.class;
    }

    /**
     * Looks the network up by exact name in the inherited object database.
     */
    @Override
    public Network getByName(String name) {
        return objectDatabase.get(Network.class, SearchField.eq("name", name));
    }

    /**
     * Builds the adapter configuration on the calling thread: it leases an address to every device
     * and adds the authorized ones as peers. Opening the VPN, applying NAT, starting the monitor
     * and registering state then run on the platform queue. The call waits up to one minute for
     * that work. On any failure a NetworkStartedEvent carrying the error is published before
     * throwing.
     */
    @Override
    public void startNetwork(Network network) throws IOException {

        if(LOG.isInfoEnabled()) {
            LOG.info("Starting network {}", network.getName());
        }

        /* Create a first builder for the network. This allows us to generate peers for the
        initial configuration */
        var bldr = driver.networkToVpnAdapterBuilder(network);

        /* Use IpUtils to work out what kind of pool range were dealing with, this
        will give us a range able to add new peers */
        var pool = buildPool(network);

        /* Now go through each device already defined for this network */
        var platformService = nodeAgentService.forNetwork(network);
        // There are three ways to get a lease. Use the lease the client already has in this pool;
        // otherwise renew the device's stored address; otherwise take a new one. A renewal
        // rejected with IllegalArgumentException falls back to a new lease. Every device is then
        // saved so its address and lease are persisted.
        for(var dev : allDevicesForNetwork(network)) {
            IpLease<? extends AbstractIp<?, ?>>  lease = dev.getClient().getLease(dev, pool).orElse(null);
            if(lease != null) {
                LOG.info("  Already has lease for {} to {} [{}]", lease.ipAddress(), dev.getUuid(), dev.publicKey);
                // The stored address is made to match the lease that was found.
                dev.setIpAddress(lease.ipAddress().toString());
            } else if(StringUtils.isNotBlank(dev.getIpAddress())) {
                LOG.info("  Renewing lease for {} to {} [{}]", dev.getIpAddress(), dev.getUuid(), dev.publicKey);
                try {
                    dev.getClient().renewLease(dev, pool);
                }
                catch(IllegalArgumentException iae) {
                    LOG.info("    Failed - leasing new address from pool. {}", iae.getMessage());
                    dev.getClient().newLease(dev, pool);
                }
            } else {
                lease = dev.getClient().newLease(dev, pool);
                LOG.info("  New lease for {} [{}]", dev.getUuid(), dev.publicKey);
            }
            deviceDatabase.saveOrUpdate(dev);

            // De-authorized devices still hold a lease, which keeps their address reserved, but
            // they are left out of the peers.
            if(!dev.isAuthorized()) {
                LOG.info("  {} [{}] is de-authorized, not adding to current peers", dev.getUuid(), dev.publicKey);
                continue;
            }

            var peer = driver.deviceToLocalPeer(dev);

            LOG.info("  Adding peer ...");
            LOG.info("       {} for addresses {}", peer.publicKey(), String.join(", ", peer.allowedIps()));

            bldr.addPeers(peer);
        }

        var adapter = bldr.build();

        adapter.peers().forEach(peer -> {
            LOG.info("Peer {} is in adapter configurration.", peer.publicKey());
        });

        var vpn = driver.networkToVpn(network, adapter);
        vpn.configuration().peers().forEach(peer -> {
            LOG.info("Peer {} is in VPN.", peer.publicKey());
        });

        // The tenant is captured here because the queued task runs on another thread and must
        // re-enter it through tenantService.tenant(tenant).
        var tenant = getCurrentTenant();

        // Throws if the network's platform service cannot be found, before anything is queued or
        // opened.
        PlatformServiceSupplemental supplemental = nodeAgentService.supplementalFor(network).
                orElseThrow(() -> new IllegalStateException("Cannot find platform service for this network, is the node down?"));

        try {

            // The work is submitted and then awaited for at most one minute. A timeout or
            // interruption is caught by the generic handler below and turned into a failed start.
            supplemental.getQueue().submit(() -> {
                try(var tenantCtx = tenantService.tenant(tenant)) {
                    try {
                        vpn.open();
                    } catch(IOException ioe) {
                        // The task body cannot throw a checked IOException, so it is wrapped and
                        // leaves the task as the cause of an ExecutionException.
                        throw new UncheckedIOException(ioe);
                    }
                    var vpnAdapter = vpn.adapter();

                    /* If NAT is requested, turn it on */
                    try {
                        // MASQUERADE and SNAT are applied over the names of the platform's enabled
                        // network interfaces, and ROUTED clears NAT. Any other type throws
                        // UnsupportedOperationException. That exception, or one from the platform,
                        // is caught below as a warning and the network still starts without NAT.
                        switch (network.getNatType()) {
                            case MASQUERADE -> {
                                vpnAdapter.nat(Optional.of(NATMode.MASQUERADE.forNames(networkInterfaceService.enabledNetworkInterfaces(platformService).stream().map(NetworkInterfaceInfo::getName).collect(Collectors.toSet()))));
                            }
                            case SNAT -> {
                                vpnAdapter.nat(Optional.of(NATMode.SNAT.forNames(networkInterfaceService.enabledNetworkInterfaces(platformService).stream().map(NetworkInterfaceInfo::getName).collect(Collectors.toSet()))));
                            }
                            case ROUTED -> {
                                vpnAdapter.nat(Optional.empty());
                            }
                            default -> {
                                throw new UnsupportedOperationException();
                            }
                        }
                        vpnAdapter.nat().ifPresentOrElse(n -> {
                            LOG.info("NAT set to: {}", n);
                        }, () -> LOG.info("Using fully routed mode"));
                    } catch (UnsupportedOperationException uoe) {
                        LOG.warn("NAT was requested on {} but this platform does not support it.", network.getName());
                    } catch (IOException ioe) {
                        throw new UncheckedIOException(ioe);
                    }

                    /* Start monitoring task to deal with de-authorising devices that are inactive too long. */
                    var task = monitorTask(network, vpn, tenant, supplemental);

                    /* Finally, save the state for future reference, mainly to keep track of "pool"
                       in memory as peers are added dynamically */
                    networkStateService.newState(tenant, network, vpn, pool, task);

                    // The started event is published only after the monitor task is running and
                    // the state is registered, so listeners see the network as active.
                    eventService.publishEvent(new NetworkStartedEvent(network));
                }
            }).get(1L, TimeUnit.MINUTES);
        } catch(ExecutionException ee) {
            // An ExecutionException means the queued task itself failed. The event carries that
            // underlying cause, and a cause that is an IOException is rethrown unchanged.
            eventService.publishEvent(new NetworkStartedEvent(network, ee.getCause()));
            if(ee.getCause() instanceof IOException) {
                throw (IOException) ee.getCause();
            }
            throw new IllegalStateException("Failed to start network.", ee);
        } catch (Exception ee) {
            // This covers the one-minute timeout, interruption, or the queue rejecting the task.
            eventService.publishEvent(new NetworkStartedEvent(network, ee));
            throw new IllegalStateException("Failed to start network.", ee);
        }
    }

    /**
     * The state is removed first, so the network reads as inactive at once. Shutdown runs on the
     * platform queue without waiting when a platform service is found, otherwise on the calling
     * thread. If the VPN was never started, only the state is dropped and no stopped event is
     * sent. A network with no state throws IllegalStateException.
     */
    @Override
    public void stopNetwork(Network network) throws IOException {
        if(LOG.isInfoEnabled()) {
            LOG.info("Stopping network {}", network.getName());
        }
        var state = networkStateService.get(network);
        var tenant = getCurrentTenant();

        if(Objects.nonNull(state)) {
            try {
                networkStateService.remove(network);
                if(state.vpn().started()) {
                    var ps = nodeAgentService.supplementalFor(network);
                    if(ps.isPresent()) {
                        // execute does not wait, so this method returns before the VPN is actually
                        // closed.
                        ps.get().getQueue().execute(() -> doStop(network, state, tenant));
                    }
                    else {
                        doStop(network, state, tenant);
                    }
                }
            }
            catch(Exception ee) {
                eventService.publishEvent(new NetworkStoppedEvent(network, ee));
                throw new IllegalStateException("Failed to stop network.", ee);
            }
        }
        else {
            throw new IllegalStateException(MessageFormat.format("{0} is not active.", network.getName()));
        }
    }

    /**
     * Clears NAT first, then closes the VPN, under the network's tenant. Each step is tried
     * separately, so the close still happens if clearing NAT fails. NotConnected is ignored
     * silently and other errors are logged. The stopped event is published in every case.
     */
    private void doStop(Network network, NetworkStateService.InterfaceState state, Tenant tenant) {
        try(var tenantCtx = tenantService.tenant(tenant)) {
            try {
                state.vpn().adapter().nat(Optional.empty());
            } catch(NotConnected ignored) {
            }
            catch (Exception e) {
                LOG.warn("Failed to turn off NAT.", e);
            }
            try {
                state.vpn().close();
            } catch(NotConnected ignored) {
            }
            catch (Exception e) {
                LOG.warn("Failed to turn close VPN.", e);
            }
            eventService.publishEvent(new NetworkStoppedEvent(network));
        }
    }

    @Override
    public void initNetwork(Network net) {
        // Every existing adapter on the platform is matched against stored networks, first by
        // interface name and then by public key. An adapter matched to this network is reconciled;
        // other networks' adapters and unmatched ones (externally managed) are left alone.
        var platformService = nodeAgentService.forNetwork(net);
        var adapters = platformService.adapters();
        // Captured once, then passed to existingInterface, which registers the state for this
        // tenant.
        var tenant = getCurrentTenant();
        for(var adapter : adapters) {

            try {
                var ifaceName = adapter.information().interfaceName();

                // Check by interface name
                networkDatabase.getOr(Network.class, SearchField.eq("iface", ifaceName)).ifPresentOrElse(n-> {
                    LOG.info("Interface with name '{}' already active.", adapter.information().interfaceName());
                    // Only an adapter matched to the network being initialised is reconciled. An
                    // adapter matched to some other network is only logged.
                    if(n.equals(net)) existingInterface(tenant, net, adapter);
                }, () -> {

                    String pubkey = adapter.configuration().publicKey();
                    networkDatabase.getOr(Network.class, SearchField.eq("publicKey", pubkey)).ifPresentOrElse(nw-> {
                        LOG.info("Interface with name '{}' and public key '{}' already active.", ifaceName, pubkey);
                        if(nw.equals(net)) existingInterface(tenant, net, adapter);
                    }, () -> {

                        // This is ok, may be an externally configured wireguard device
                        LOG.info("No known interface with name '{}' or public key '{}', likely externally configured wireguard interface.", ifaceName, pubkey);
                    });

                });
            } catch (Exception e) {
                // Errors are caught per adapter, so one adapter that cannot be read does not stop
                // the others from being checked.
                LOG.error("Failed to synchronize wireguard state with internal state.", e);
            }

        }

        // Starting is attempted only for an enabled network that the state service does not report
        // as active. Errors are logged, not thrown, so startup and node attachment continue.
        if(net.isEnabled() && !networkStateService.isActive(net)) {
            try {
                startNetwork(net);
            } catch (Exception e) {
                LOG.error("Failed to start network.", e);
            }
        }
    }

    @Override
    public boolean validateRange(Optional<VPNNodeAgent> nodeAgent, String rangeSpec, Network ... exclude) {

        var excludeList = Arrays.asList(exclude);

        var range = IpUtil.rangeFrom(rangeSpec);
        if(nodeAgent.isPresent()) {
            for (var network : allObjects()) {
                if(excludeList.contains(network)) {
                    continue;
                }
                var otherRange = IpUtil.rangeFrom(network.getPoolRange());

                // Ranges of different classes are never compared, so they never count as a
                // conflict.
                if(range.getClass().equals(otherRange.getClass()) && otherRange.overlaps(range)) {
                    return false;
                }
            }
        } else {
            // allObjects is read once under each tenant in turn, by switching the current tenant.
            for (var tenant : tenantService.allObjects()) {
                var was = tenantService.getCurrentTenant();
                tenantService.setCurrentTenant(tenant);
                try {
                    for (var network : allObjects()) {
                        if (excludeList.contains(network)) {
                            continue;
                        }
                        var otherRange = IpUtil.rangeFrom(network.getPoolRange());

                        if (range.getClass().equals(otherRange.getClass()) && otherRange.overlaps(range)) {
                            return false;
                        }
                    }
                } finally {
                    // The caller's tenant is restored in finally, including on the early return of
                    // false.
                    tenantService.setCurrentTenant(was);
                }
            }
        }
        return true;
    }

    /**
     * Compares derived interface names rather than raw names, so two different names that map to
     * the same interface are treated as a clash. The tenant scoping and exclusion work as in
     * validateRange.
     */
    @Override
    public boolean validateNetworkName(Optional<VPNNodeAgent> nodeAgent, String name, Network ... exclude) {

        var ifaceName = Driver.networkNameToIface(name);
        var excludeList = Arrays.asList(exclude);
        if(nodeAgent.isPresent()) {
            for (var network : allObjects()) {
                if(excludeList.contains(network)) {
                    continue;
                }
                if(ifaceName.equals(network.getIface())) {
                    return false;
                }
            }
        } else {
            for(var tenant : tenantService.allObjects()) {
                var was = tenantService.getCurrentTenant();
                tenantService.setCurrentTenant(tenant);
                try {
                    for (var eNetwork : allObjects()) {
                        if (excludeList.contains(eNetwork)) {
                            continue;
                        }
                        if (ifaceName.equals(eNetwork.getIface())) {
                            return false;
                        }
                    }
                }
                finally {
                    tenantService.setCurrentTenant(was);
                }
            }
        }
        return true;
    }

    /**
     * Port reservation, release and lookup all go to the supplemental for the given node agent, or
     * the local one when it is empty, so each platform keeps its own port bookkeeping.
     */
    @Override
    public int reservePort(Optional<VPNNodeAgent> nodeAgent) {
        return nodeAgentService.supplementalFor(nodeAgent).reservePort();
    }

    @Override
    public void releasePort(Optional<VPNNodeAgent> nodeAgent, int port) {
        nodeAgentService.supplementalFor(nodeAgent).releasePort(port);
    }

    @Override
    public int nextFreePort(Optional<VPNNodeAgent> nodeAgent) {
        return nodeAgentService.supplementalFor(nodeAgent).nextFreePort();
    }

    /**
     * Runs on the platform queue when a device's expiry timer fires. Peer info is read again
     * because a handshake may have moved the expiry since the timer was set. If the device has not
     * yet expired nothing happens, and the next sweep sees a different expiry and schedules a new
     * timer. If the peer cannot be read at all, the device is de-authorized anyway.
     */
    private void maybeDeauth(Tenant tenant, VpnAdapter adapter, String pubkey) {

        /* Switch to the correct tenant first */
        try(var tenantCtx = tenantService.tenant(tenant)) {
            deviceDatabase.getOr(NetworkDevice.class, SearchField.eq("publicKey", pubkey)).ifPresent(dev -> {

                try {
                    /* Here we must call again, as by time we have got here,
                     * things may have changed, including a handshake. so recalculate it */
                    var updatedPeerInfo = adapter.information(pubkey);
                    Instant lastHandshake = calcRealLastHandshake(updatedPeerInfo, dev);
                    var expireOn = dev.getClient().getExpiryTime(dev, lastHandshake);
                    var now = Instant.now();
                    if (now.isAfter(expireOn)) {
                        LOG.info("Peer {} [{}] has exceeded inactivity timeout and will now be de-authorized.", pubkey, dev.getUuid());
                    } else {
                        // Returning from the lambda only skips de-authorization for a device that
                        // is still within its time.
                        return;
                    }
                } catch(IOException ioe) {
                    LOG.warn("Peer {} had disappeared by the time the inactivity time rang, removing anyway.", pubkey);
                }
                // A non-permanent device is deleted here, because deauthorize deletes anything
                // that is not PERMANENT.
                this.deauthorize(dev);
            });
        }
    }

    /**
     * Called by each monitor sweep for every peer in the adapter. A known non-permanent device
     * gets one timer per expiry instant. If the expiry has moved, the old timer is cancelled and a
     * new one is scheduled. A peer with no device causes the whole peer list to be rebuilt from
     * the database.
     */
    private void checkPeerInactivity(PlatformServiceSupplemental supplemental, Tenant tenant, VpnAdapter adapter, Network network) {

        /* Schedule de-authorisation of non-permanent peers when they expire, and rebuild
           the adapter configuration if a peer is found that has no recorded device. */

        for(var peerInfo : adapter.information().peers()) {

            var pubkey = peerInfo.publicKey();

            deviceDatabase.getOr(NetworkDevice.class, SearchField.eq("publicKey", pubkey)).ifPresentOrElse(dev -> {

                if(dev.getClient().getLongevity().equals(Longevity.PERMANENT)) {
                    // Nothing to do
                    return;
                }

                Instant lastHandshake = calcRealLastHandshake(peerInfo, dev);

                var inactivity = tasks.get(pubkey);
                var expireOn = dev.getClient().getExpiryTime(dev, lastHandshake);

                // A new handshake changes expireOn, so the timer set for the old instant is
                // cancelled rather than left to fire.
                if(inactivity != null && !inactivity.expireOn.equals(expireOn)) {
                    inactivity.task.cancel(false);
                    inactivity = null;
                }

                if(inactivity == null) {

                    /* What's the delay between now and the expiry of this device */
                    long expireIn = Math.max(1, expireOn.toEpochMilli() - System.currentTimeMillis());

                    var task = supplemental.getQueue().schedule(() -> {
                        maybeDeauth(tenant, adapter, pubkey);
                    }, expireIn, TimeUnit.MILLISECONDS);

                    // The entry is kept with the expiry it was scheduled for, so the next sweep
                    // can compare against it.
                    tasks.put(pubkey, new Inactivity(expireOn, task));
                }
            }, () -> {

                /* A peer is active but has no associated device. Rebuild the adapter
                   configuration from the authorized devices we know about, which
                   drops the unknown peer from the interface. */

                LOG.warn("Found a native peer for {} that has no device recorded, removing.", pubkey);

                var state = networkStateService.get(network);
                if(state == null) {
                    LOG.warn("No state for {}", pubkey);
                } else {

                    try  {
                        // Only authorized devices with a lease in the running pool are added. A
                        // device without a lease is skipped with a warning, which also drops it
                        // from the interface.
                        VpnAdapterConfiguration.Builder bldr = driver.networkToVpnAdapterBuilder(network);
                        for (var dev : allDevicesForNetwork(network)) {
                            if(!dev.isAuthorized())
                                continue;

                            dev.getClient().getLease(dev, state.pool()).ifPresentOrElse(lease -> {
                                bldr.addPeers(
                                        driver.deviceToLocalPeer(dev));
                            }, () -> {
                                LOG.warn("No lease for {} when attempting to rebuild configuration.",
                                        dev.getPublicKey());
                            });
                        }
                        // Syncing the full rebuilt configuration replaces the adapter's peer set,
                        // which is what removes the unknown peer.
                        state.vpn().adapter().sync(bldr.build());
                    } catch (IOException ioe) {
                        LOG.error("Failed to remove peer.", ioe);
                    }
                }
            });
        }
    }

    /**
     * Gathers every device of every client on the network, including de-authorized ones. They are
     * collected into a list first, so callers that delete devices work through a fixed snapshot.
     */
    private Iterable<NetworkDevice> allDevicesForNetwork(Network network) {
        var l = new ArrayList<NetworkDevice>();
        for(var clnt : getClientsForNetwork(network)){
            for(var dev : devicesForClient(clnt)) {
                l.add(dev);
            }
        }
        return l;
    }

    /**
     * Builds the address pool from the network's range. It throws IllegalArgumentException if that
     * range overlaps the pool of another active network of the same range class. Other networks
     * are checked only within the current tenant, except in ON_PREM mode, where every active
     * network counts. It then reserves each site-to-site client's fixed address.
     */
    private <R extends AbstractIpRange<?, R>> IpAddressPool<?, R> buildPool(Network network) {
        // The cast lets the caller choose the range type R; the pool built from the range string
        // is trusted to match it.
        var pool = (IpAddressPool<?, R>)IpUtils.from(network.getPoolRange());
        var mode = nodeAgentService.resolveMode();
        var tenant = getCurrentTenant();

        /* Sanity check. Protects against overlapping the pool of another active network */
        networkStateService.states().forEach(ns -> {

            /* Only check active networks from this tenant, unless in a totally
            on-premise solution where all tenants must have unique space available to
            them. */
            if(mode != VPNConfiguration.VPNMode.ON_PREM && !ns.tenant().equals(tenant)) {
                return;
            }

            // The network's own running state is skipped, so restarting or reconciling a network
            // does not clash with itself.
            if(ns.network().equals(network)) {
                return;
            }

            if(ns.pool().getRange().getClass().equals(pool.getRange().getClass())) {
                var other = (IpAddressPool<?,R>)ns.pool();
                if(other.getRange().overlaps(pool.getRange())) {
                    throw new IllegalArgumentException(MessageFormat.format("Network range {0} of {1}, conflicts with {2} of {3}", network.getName(), pool.getRange(), ns.vpn().adapter().address().name(), ns.pool().getRange()));
                }
            }
        });

        /* Reserve address space for site-to-site networks (that define reservations) */
        var clients = networkClientService.listClientsForNetwork(network);
        clients.forEach(nc -> {
              // Only site-to-site clients with a non-blank reserve address reserve space, recorded
              // under the client's UUID with the SITE_ADDRESS tag.
              if(nc instanceof Site2SiteNetworkClient s2s && StringUtils.isNotBlank(s2s.getReserveAddress())) {
                  LOG.info("Reserving site-to-site address {} for {} as {}", s2s.getReserveAddress(), s2s.getName(), s2s.getUuid());
                  pool.reserveAddress(s2s.getReserveAddress(), nc.getUuid(), SITE_ADDRESS);
              }
        });

        return pool;
    }

    /**
     * Works out the moment expiry is measured from. A peer that has never handshaken uses the
     * device's creation time, so an unused device still expires. The first time a real handshake
     * is seen, the device is marked used and saved, which changes data as a side effect.
     */
    private Instant calcRealLastHandshake(VpnPeerInformation peerInfo, NetworkDevice dev) {
        Instant lastHandshake = peerInfo.lastHandshake();
        if (lastHandshake.toEpochMilli() == 0) {
            /* If never handshaked yet, use the device creation date as last handshake */
            lastHandshake = dev.getCreated().toInstant();
        } else {
            if (!dev.isUsed()) {
                /* No longer just created, device is now used, set the 'used' flag */
                dev.setUsed(true);
                LOG.info("Device is now used, timeout will be general handshake timeout.");
                deviceDatabase.saveOrUpdate(dev);
            }
        }
        return lastHandshake;
    }

    /**
     * Acts only when the all-interfaces flag or the server LAN interface list changed. Then every
     * network of the current tenant is stopped if active, has all its devices deleted, and is
     * restarted if enabled. A failure on one network is logged and collected, and the loop goes on
     * to the next.
     */
    private void configurationChanged(ObjectUpdateEvent<VPNConfiguration> evt) {

        var cfg = evt.getObject();
        var was = evt.getPrevious();

        if(cfg.isAllServerLANInterfaces() != was.isAllServerLANInterfaces() ||
                !cfg.getServerLANInterfaces().equals(was.getServerLANInterfaces())) {

            ArrayList<Exception> errs = new ArrayList<>();
            allObjects().forEach(network -> {
                if (networkStateService.isActive(network)) {
                    try {
                        stopNetwork(network);
                    } catch (Exception e) {
                        if(LOG.isDebugEnabled()) {
                            LOG.warn("Failed to stop network interface " + network.getName(), e);
                        }
                        else {
                            LOG.warn("Failed to stop network interface " + network.getName() + ". " + e.getMessage());
                        }
                        errs.add(e);
                    }
                }

                allDevicesForNetwork(network).forEach(deviceDatabase::delete);

                if (network.isEnabled()) {
                    try {
                        startNetwork(network);
                    } catch (Exception e) {
                        if(LOG.isDebugEnabled()) {
                            LOG.warn("Failed to start network interface " + network.getName(), e);
                        }
                        else {
                            LOG.warn("Failed to start network interface " + network.getName() + ". " + e.getMessage());
                        }
                        errs.add(e);
                    }
                }
            });
        }
    }

    /**
     * Lists the devices whose client UUID matches, whatever their authorization state.
     */
    private Iterable<NetworkDevice> devicesForClient(NetworkClient clnt) {

        return deviceDatabase.list(NetworkDevice.class, SearchField.eq("client.uuid", clnt.getUuid()));
    }

    private void existingInterface(Tenant tenant, Network net, VpnAdapter adapter) {
        
        /* Here we have an adapter on the system that matches a known network. Since the
           adapter and VPN configuration may be restored from persistent storage
           by "wg", we must ensure the interface is properly represented. So, find all
           peers for the VPN that don't exist in our database (therefore we don't know
           who they are) and remove them from the interface, and re-add any missing
           devices whose longevity is permanent */

        if(!net.isEnabled()) {
            LOG.info("Interface {} was available at start-up, but was disabled in configuration. Removing it now.", net.getName());
        }

        // Setup the pool so we know what IP space to allocate (and also contains existing leases)
        var pool = buildPool(net);

        /* The current peers in the adapter */
        var peerMap = adapter.information().peers().stream().collect(Collectors.toMap(VpnPeerInformation::publicKey, v -> v));

        /* Any peers we find that do have a record, add to this list */
        var knownPeers = new HashSet<String>();
        var cfg = adapter.configuration();
        // changed records whether cfg now differs from what the adapter was running, which decides
        // whether a running VPN must be restarted.
        boolean changed = false;

        if(net.isEnabled()) {

            /* The basis of the interface configuration, from the devices we know about */
            for (var dev : allDevicesForNetwork(net)) {
                // There are three cases. A permanent device missing from the interface is added
                // back. A non-permanent missing device is de-authorized, or, if already
                // de-authorized, only keeps its lease. A device present in the interface has its
                // lease and address brought in line with the interface.
                VpnPeerInformation peer = peerMap.get(dev.getPublicKey());
                if (peer == null) {
                    if (dev.getClient().getLongevity().equals(Longevity.PERMANENT)) {
                        // Device should be here, but is missing. Add it now
                        LOG.warn("Inactive device should be permanent, adding back to VPN configuration.");
                        dev.getClient().addDeviceLease(dev, pool);
                        // Each change builds a new configuration from the previous one rather than
                        // modifying it in place.
                        cfg = new VpnConfiguration.Builder().fromConfiguration(cfg).
                                addPeers(driver.deviceToLocalPeer(dev)).
                                build();
                        changed = true;
                        knownPeers.add(dev.getPublicKey());
                    } else {
                        /* Otherwise, device is no longer a peer, so de-authorize it. The
                         * device can still rejoin by re-authorising. */
                        if(dev.isAuthorized()) {
                            LOG.info("Device with public key {} no longer active, deauthorizing.", dev.getPublicKey());
                            this.deauthorize(dev);
                        }
                        else {
                            LOG.info("Device with {} not authorized, skipping.", dev.getUuid());
                            // A de-authorized device keeps its lease in the pool, so its address
                            // is not handed to another device.
                            dev.getClient().addDeviceLease(dev, pool);
                        }
                    }
                } else {
                    /* Remember lease must be consistent with the address in the interface */
                    dev.getClient().addDeviceLease(dev, pool);

                    /* Add to list of known peers, the collection will then be used to
                       find any existing peers in the interface that are not known. These
                       peers will then be removed from the interface. */
                    if(dev.isAuthorized()) {
                        // Only authorized devices count as known. A peer still in the interface
                        // for a de-authorized device is therefore removed in the loop below.
                        knownPeers.add(dev.getPublicKey());
                    }
                    if (peer.allowedIps().isEmpty()) {
                        /* Not all platforms return the allowed addresses, so
                        just assume we are good */
                        LOG.warn("Device with public key {} still exists, but has no address we can confirm (not all platforms support this). We still assume it is the same address", dev.getPublicKey());
                    } else {
                        // The first allowed address is taken as the device's address. The device
                        // is saved only when that address differs from the stored one.
                        var addr = peer.allowedIps().get(0);
                        LOG.info("Device with public key {} still exists with address {}, restoring to pool.", dev.getPublicKey(), addr);
                        if(!Objects.equals(addr, dev.getIpAddress())) {
                            dev.setIpAddress(addr);
                            deviceDatabase.saveOrUpdate(dev);
                        }
                    }
                }
            }

            /* Finally, any remaining peers in the interface not matched to a known device must be
               removed from the native interface */
            for (var peer : peerMap.values()) {
                if (!knownPeers.contains(peer.publicKey())) {
                    LOG.warn("Device with public key {} is not known, removing now.", peer.publicKey());
                    cfg = new VpnAdapterConfiguration.Builder().fromConfiguration(cfg).removePeers(peer.publicKey()).build();
                    changed = true;
                }
            }

            // If the VPN is already running and the peers changed, it is closed and rebuilt from
            // the new configuration. If it is running and nothing changed, it is left as is. In
            // either case it is opened below if it is not running.
            var vpn = driver.networkToVpn(net, cfg);
            if(vpn.started() && changed) {

                /* Restart the VPN so the changed peer configuration takes effect */
                LOG.info("Stopping VPN as configuration changed.");
                try {
                    vpn.close();
                }
                catch(IOException ioe) {
                    throw new UncheckedIOException(ioe);
                }
                vpn = driver.networkToVpn(net, cfg);
            }

            if (!vpn.started()) {
                try {
                    vpn.open();
                } catch (IOException ioe) {
                    throw new UncheckedIOException(ioe);
                }
            }

            /* Finally, save the state for future reference, mainly to keep track of "pool"
               in memory as peers are added dynamically */
            networkStateService.newState(tenant, net, vpn, pool, monitorTask(net, vpn, tenant, nodeAgentService.supplementalFor(net).
                    orElseThrow(() -> new IllegalStateException("Cannot find platform service for this device, is the node down?"))
            ));
            // The state, including the pool and a new monitor task, is registered just above. That
            // step throws if the platform service is missing, in which case no started event is
            // sent.
            eventService.publishEvent(new NetworkStartedEvent(net));
        }
        else {
            // A disabled network's adapter is only closed if it is running. No state is
            // registered, so the network stays inactive.
            LOG.info("Interface {} was available at start-up, but was disabled in configuration. Removing it now.", net.getName());
            var vpn = driver.networkToVpn(net, cfg);
            if(vpn.started()) {
                try {
                    vpn.close();
                }
                catch(IOException ioe) {
                    throw new UncheckedIOException(ioe);
                }
            }
        }
    }

    /**
     * Reads every client whose network UUID matches into a list.
     */
    private List<NetworkClient> getClientsForNetwork(Network network) {
        return StreamSupport.stream(
                clientDatabase.list(NetworkClient.class, SearchField.eq("network.uuid", network.getUuid())).spliterator(),
                false).toList();
    }

    /**
     * Diffs the previous and new client, and does nothing when there are no changes. Otherwise the
     * network the client was on is stopped if active, the client's devices are deleted, and the
     * client's current network is restarted if enabled. An IOException is rethrown unchecked.
     */
    private void networkClientUpdated(ObjectUpdateEvent<NetworkClient> evt) {
        var client = evt.getObject();
        var was = evt.getPrevious();

        /* Compare the changes, so its easier to track which devices need re-leasing */
        try {
            var cs = new ConfigurationChanges();
            cs.configurationChanged(was, client);

            if (cs.changes().isEmpty()) {
                return;
            }

            for (var change : cs.changes()) {
                LOG.info("Change: " + change + " : " + change.target());
            }

            // The previous network is the one stopped, since that is where the client's devices
            // were running.
            if (networkStateService.isActive(was.getNetwork())) {
                stopNetwork(was.getNetwork());
            }

            /* Remove the devices. They will be recreated next time around */
            devicesForClient(client).forEach(deviceDatabase::delete);

            if(client.getNetwork().isEnabled()) {
                startNetwork(client.getNetwork());
            }
        } catch(IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }

    /**
     * Every new network gets a default client, enabled and open to the everyone role. For example,
     * a network named office gets a client named default-office. The client is saved before the
     * network is started.
     */
    private void networkCreated(ObjectEvent<Network> evt) {
        
        /* A network has been created, so create a default client for it
         * that is available to the everyone role */

        var lbc = new LogonBoxNetworkClient();
        lbc.setEnabled(true);
        lbc.setName("default-" + evt.getObject().getName());
        lbc.setNetwork(evt.getObject());
        lbc.setRoles(Arrays.asList(roleService.getEveryoneRole()));
        clientDatabase.saveOrUpdate(lbc);

        if(evt.getObject().isEnabled()) {
            try {
                startNetwork(evt.getObject());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Only stops a running network; the network's clients and devices are not touched here.
     */
    private void networkDeleted(ObjectEvent<Network> evt) {

        if(networkStateService.isActive(evt.getObject())) {
            try {
                stopNetwork(evt.getObject());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Changes are measured against the network held in the running state, or against null when it
     * is not running. A real change stops the network, deletes its devices and restarts it if
     * enabled.
     */
    private void networkUpdated(ObjectUpdateEvent<Network> evt) {

        var network = evt.getObject();

        /* Compare the changes, so its easier to track which devices need re-leasing */
        try {
            var cs = new ConfigurationChanges();
            var state = networkStateService.get(network);
            cs.interfaceChanged(state == null ? null : state.network(), network);

            if (cs.changes().isEmpty()) {
                return;
            }

            for (var change : cs.changes()) {
                LOG.info("Change: " + change + " : " + change.target());
            }

            if (networkStateService.isActive(network)) {
                stopNetwork(network);
            }

            /* Remove the devices. They will be recreated next time around */
            allDevicesForNetwork(network).forEach(deviceDatabase::delete);

            if(network.isEnabled()) {
                startNetwork(network);
            }
        } catch(IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }

    /**
     * Initialises each network in the current tenant that is bound to the node agent that just
     * attached. Those are the networks skipped at startup.
     */
    private void nodeAttached(VPNNodeAgentAttachedEvent evt) {

        /* Initialise all networks of this node agent */
        for(var nwk : allObjects()) {
            if(evt.getObject().equals(nwk.getNodeAgent())) {
                LOG.info("Initialising network {} attached to node agent {}", nwk.getName(), evt.getObject().getName());
                initNetwork(nwk);
            }
        }
    }

    /**
     * Stops each network bound to the detached agent. A failure on one is logged so the rest are
     * still stopped.
     */
    private void nodeDetached(VPNNodeAgentDetachedEvent evt) {

        /* Shutdown all networks of this node agent, although the network will remain
         * and be restarted when the node agent next connected */
        allObjects().forEach(nif -> {
            if(evt.getObject().equals(nif.getNodeAgent())) {
                try {
                    stopNetwork(nif);
                } catch (Exception e) {
                    if(LOG.isDebugEnabled()) {
                        LOG.error("Failed to stop network interface attached to node agent. ", e);
                    }
                    else {
                        LOG.error("Failed to stop network interface attached to node agent. {}", e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Schedules the inactivity sweep on the platform queue. The first run is after 1 second, then
     * EXPIRY_SWEEP_SECONDS pass between the end of one run and the start of the next. Exceptions
     * are caught inside the task because, under ScheduledExecutorService rules, one escaping a
     * fixed-delay task stops all later runs.
     */
    private ScheduledFuture<?> monitorTask(Network network, Vpn vpn, Tenant tenant, PlatformServiceSupplemental supplemental) {
        var task = supplemental.getQueue().scheduleWithFixedDelay(() -> {
            try(var tc = tenantService.tenant(tenant)) {
                try {
                    /* Time to check peers for inactivity */
                    checkPeerInactivity(supplemental, tenant, vpn.adapter(), network);
                } catch (Exception e) {
                    LOG.error("Failed to synchronize wireguard state with internal state.", e);
                }
            }
        }, 1L, NetworkService.EXPIRY_SWEEP_SECONDS, TimeUnit.SECONDS);
        LOG.info("Started monitoring task for {} @ {}", network.getName(), tenant.getName());
        return task;
    }

    /**
     * Holds the expiry instant a timer was scheduled for and the handle used to cancel it.
     */
    private record Inactivity(Instant expireOn, ScheduledFuture<?> task) {
    }

}
