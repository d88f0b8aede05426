/*
 * Defines the abstract, persisted VPN client entity. Its annotations drive the admin table, the
 * views and the validation of the routing, keep-alive, script and advanced fields. Subclasses
 * supply longevity, authentication methods and device type. The class also computes when a device
 * expires from its last handshake, builds the download URL for the client's configuration, and
 * manages each device's IP lease in a pool keyed by the device UUID. Each lease method writes the
 * leased address back onto the device.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.NamedAssignableUUIDEntity;
import com.elvevik.api.template.DynamicColumn;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;
import com.elvevik.api.templates.ObjectDynamicField;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.api.user.User;
import com.elvevik.nodal.core.lib.ipmath.AbstractIp;
import com.elvevik.plugins.nodal.vpnserver.ip.IpAddressPool;
import com.elvevik.plugins.nodal.vpnserver.ip.IpLease;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The launch action substitutes the row's uuid into /app/ui/launch-vpn/{uuid}, and keepAlive is
 * shown only while keepAliveWhere is not NONE.
 */
@GenerateEventTemplates
@PageMenu(feature = "networks", parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7", icon = "fa-laptop", weight = 100, 
	withPermission = "networkClients.read")
@ObjectDefinition(resourceKey = NetworkClient.RESOURCE_KEY)
@ObjectServiceBean(bean = NetworkClientService.class)
@TableView(
		defaultColumns =  { "url", "name", "type", "network" },
		otherColumns = { @DynamicColumn(resourceKey = "url", service = NetworkClientService.class), 
				@DynamicColumn(resourceKey = "type", service = NetworkClientService.class) }) 
@TableAction(bundle = "networkClients", icon = "fa-rocket-launch", resourceKey = "launch", 
	target = TableAction.Target.ROW, url = "/app/ui/launch-vpn/{uuid}")
@ObjectViews({
	@ObjectViewDefinition(value = NetworkClient.VIEW_ROUTES, weight = 100),
	@ObjectViewDefinition(value = NetworkClient.VIEW_SCRIPTS, weight = 300),
	@ObjectViewDefinition(value = NetworkClient.VIEW_ADVANCED, weight = 400),
	@ObjectViewDefinition(value = NetworkClient.VIEW_DEVICES, weight = 500)
})
@ObjectDynamicField(field = "keepAlive", dependsOn = "keepAliveWhere", dependsValue = "!NONE")
public abstract class NetworkClient extends NamedAssignableUUIDEntity {

	protected final static Logger LOG = LoggerFactory.getLogger(NetworkClient.class);

	// Read once when the class loads, with a default of 15; a non-integer property value makes
	// class initialisation fail with NumberFormatException.
	final private static int INITIAL_TIMEOUT_SECONDS = Integer.parseInt(System.getProperty("nodal.vpn.initialTimeoutSecs", "15"));
	
	private static final long serialVersionUID = 3336169323721648279L;
	public static final String RESOURCE_KEY = "networkClients";
	public static final String VIEW_ROUTES = "clientRoutesView";
	public static final String VIEW_SCRIPTS = "scriptsView";
	public static final String VIEW_ADVANCED = "advancedClientView";
	public static final String VIEW_DEVICES = "devicesView";

	// Required, and the form preselects the first available network.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "networks", meta = "selectFirst=true")
	@Validator(type = ValidationType.REQUIRED)
	private Network network;
	
	// The client is stored under RESOURCE_KEY, and getOr below reads the same attribute back,
	// returning empty when nothing is stored.
	public static void set(HttpSession session, NetworkClient client) {
		session.setAttribute(RESOURCE_KEY, client);
	}

	public static Optional<NetworkClient> getOr(HttpSession session) {
		return Optional.ofNullable((NetworkClient) session.getAttribute(RESOURCE_KEY));
	}

	@ObjectField(type = FieldType.BOOL, defaultValue = "true")
	private boolean enabled = true;

	@ObjectField(type = FieldType.BOOL, view = VIEW_ROUTES, renderer = FieldRenderer.CHECKBOX)
	private boolean routeAll;
	
	@ObjectField(type = FieldType.BOOL, defaultValue = "true", view = VIEW_ROUTES, renderer = FieldRenderer.CHECKBOX)
	private boolean serverSubnet = true;

	@ObjectField(type = FieldType.BOOL, defaultValue = "true", view = VIEW_ROUTES, renderer = FieldRenderer.CHECKBOX)
	private boolean vpnSubnet = true;
	
	@ObjectField(type = FieldType.TEXT, view = VIEW_ROUTES)
	@Validators({ @Validator(type = ValidationType.CIDR_V4), @Validator(type = ValidationType.CIDR_V6) })
	private Collection<String> additionalRoutes = new ArrayList<>();
	
	@ObjectField(type = FieldType.ENUM, defaultValue = "CLIENT", view = VIEW_ADVANCED, weight = 100)
	private Originator keepAliveWhere = Originator.CLIENT;

	// Validated to lie between 0 and 9999.
	@ObjectField(type = FieldType.INTEGER, defaultValue = "35", view = VIEW_ADVANCED, weight = 200)
	@Validator(type = ValidationType.RANGE, value = "0-9999")
	private int keepAlive = 35;

	// Validated to lie between 180 and 9999, so a used device never waits less than 180 seconds.
	@ObjectField(type = FieldType.INTEGER, defaultValue = "180", view = VIEW_ADVANCED, weight = 300)
	@Validator(type = ValidationType.RANGE, value = "180-9999")
	private int handshakeTimeout = 180;

	// Defaults to -1 rather than 0.
	@ObjectField(type = FieldType.INTEGER, defaultValue = "-1", view = VIEW_ADVANCED, weight = 400)
	private int fwMark = -1;

	@ObjectField(type = FieldType.OBJECT_EMBEDDED, view = VIEW_SCRIPTS)
	private Collection<Script> scripts;

	@ObjectField(type = FieldType.INTEGER, defaultValue = "0", view = VIEW_ADVANCED, weight = 400)
	private int mtu;

	public int getMtu() {
		return mtu;
	}

	public void setMtu(int mtu) {
		this.mtu = mtu;
	}

	abstract public Longevity getLongevity();
	abstract public List<AuthMethod> getAuthMethods();

	// Adds the timeout computed below to lastHandshake, which must not be null.
	public Instant getExpiryTime(NetworkDevice device, Instant lastHandshake) {
		return lastHandshake.plus(Duration.ofMillis(calcHandshakeTimeout(device)));
	}

	// A device not yet used gets the short initial timeout and a used one gets handshakeTimeout,
	// and both are raised to at least twice the expiry sweep interval. For example, a used device
	// with the default 180 gets max(2 × sweep, 180) × 1000 milliseconds.
	private int calcHandshakeTimeout(NetworkDevice device) {
		return Math.max(NetworkService.EXPIRY_SWEEP_SECONDS * 2, device.isUsed() ? getHandshakeTimeout() : INITIAL_TIMEOUT_SECONDS) * 1000;
	}
	
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	// Returns no shared routes unless a subclass overrides it.
	public Collection<String> getSharedRoutes() {
		return Collections.emptyList();
	}

	public int getFwMark() {
		return fwMark;
	}

	public void setFwMark(int fwMark) {
		this.fwMark = fwMark;
	}

	public Network getNetwork() {
		return network;
	}

	public void setNetwork(Network network) {
		this.network = network;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isRouteAll() {
		return routeAll;
	}

	public void setRouteAll(boolean routeAll) {
		this.routeAll = routeAll;
	}

	public boolean isServerSubnet() {
		return serverSubnet;
	}

	public void setServerSubnet(boolean serverSubnet) {
		this.serverSubnet = serverSubnet;
	}

	public boolean isVpnSubnet() {
		return vpnSubnet;
	}

	public void setVpnSubnet(boolean vpnSubnet) {
		this.vpnSubnet = vpnSubnet;
	}

	public Collection<String> getAdditionalRoutes() {
		return additionalRoutes;
	}

	public void setAdditionalRoutes(Collection<String> additionalRoutes) {
		this.additionalRoutes = additionalRoutes;
	}
	
	public int getKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(int keepAlive) {
		this.keepAlive = keepAlive;
	}

	public int getHandshakeTimeout() {
		return handshakeTimeout;
	}

	public void setHandshakeTimeout(int handshakeTimeout) {
		this.handshakeTimeout = handshakeTimeout;
	}

	public Originator getKeepAliveWhere() {
		return keepAliveWhere;
	}

	public void setKeepAliveWhere(Originator keepAliveWhere) {
		this.keepAliveWhere = keepAliveWhere;
	}

	// Returns the first script whose target OS equals os, or empty when none matches or none is set.
	public Optional<Script> getScript(OperatingSystem os) {
		// A null script collection is treated the same as an empty one.
		if(scripts == null)
			return Optional.empty();
		return scripts.stream().filter(s -> s.getTargetOs().equals(os)).findFirst();
	}

	public Collection<Script> getScripts() {
		return scripts;
	}

	public void setScripts(Collection<Script> scripts) {
		this.scripts = scripts;
	}

	abstract public NetworkDeviceType getType();

	public URL calcURL(User user, Tenant tenant, HttpServletRequest req, boolean useRequestServer) {
		try {
			if(useRequestServer)
				return new URL(new URL(req.getRequestURL().toString()), "/vpn/" + calcFilename(user,  tenant));
			return new URL(new URL("https://" + tenant.getDomain() + ":" + 
					(req.getServerPort() < 1 ? "443" : req.getServerPort())), "/vpn/" + calcFilename(user,  tenant));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// The result depends only on the client name, which is form-encoded so that a space becomes a
	// plus sign; user and tenant are ignored.
	public String calcFilename(User user, Tenant tenant) {
		try {
			return URLEncoder.encode(getName(), "UTF-8");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// Always asks the pool for a fresh lease, even if the device already holds one.
	public IpLease<? extends AbstractIp<?, ?>> newLease(NetworkDevice dev, IpAddressPool<?, ?> ipPool) {
		var lease = ipPool.newLease(dev.getUuid(), NetworkService.CLIENT_ADDRESS, NetworkService.DEFAULT_LEASE_LENGTH);
		dev.setIpAddress(lease.ipAddress().toString());
		return lease;
	}

	// Reuses the lease the pool already holds for the device's UUID and creates one only when
	// there is none.
	public IpLease<? extends AbstractIp<?, ?>> maybeNewLease(NetworkDevice dev, IpAddressPool<?, ?> ipPool) {
		var lease = leaseForUUID(ipPool, NetworkService.CLIENT_ADDRESS,  dev.getUuid());
		dev.setIpAddress(lease.ipAddress().toString());
		return lease;
	}

	// Renews the address currently recorded on the device, so that address must be set, for
	// example by newLease or maybeNewLease.
	public IpLease<?> renewLease(NetworkDevice dev, IpAddressPool<?, ?> ipPool) {
		return ipPool.renewLease(dev.getIpAddress(), dev.getUuid(), NetworkService.CLIENT_ADDRESS, NetworkService.DEFAULT_LEASE_LENGTH);
	}

	// Delegates to renewLease, so adding a device takes over the address already recorded on it.
	public IpLease<?> addDeviceLease(NetworkDevice dev, IpAddressPool<?, ?> ipPool) {
		return renewLease(dev, ipPool);
	}

	// The pool is keyed by UUID, and info is passed only when a new lease has to be created.
	protected final IpLease<? extends AbstractIp<?, ?>> leaseForUUID(IpAddressPool<?, ?> ipPool, String info, String uuid) {
		var lease = ipPool.get(uuid);
		if (lease == null) {
			lease = ipPool.newLease(uuid, info, NetworkService.DEFAULT_LEASE_LENGTH);
		}
		return lease;
	}

	// Only looks the lease up and never creates one.
	public Optional<IpLease<? extends AbstractIp<?, ?>>> getLease(NetworkDevice device, IpAddressPool<?, ?> pool) {
		return Optional.ofNullable(pool.get(device.getUuid()));
	}

}
