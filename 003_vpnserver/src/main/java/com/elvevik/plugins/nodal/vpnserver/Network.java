/*
 * Describes one WireGuard network as a stored, UUID-keyed entity whose annotations declare its
 * admin table columns, a row action that regenerates keys, four extra views (DNS, routes, scripts,
 * advanced), and which pool fields belong to each pool type. Apart from its plain properties, it
 * derives the address pool in two forms from the same fields: a single pool string, and a list of
 * CIDRs for a peer's allowed IPs. Several fields use 0 or blank to mean that a value is chosen
 * when the network is saved.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.github.jgonian.ipmath.Ipv4Range;
import com.github.jgonian.ipmath.Ipv6Range;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.repository.NamedDocument;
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
import com.elvevik.api.templates.ObjectDynamicFields;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A WireGuard network: one interface on the local platform or on a node agent, the address pool its
 * devices are leased from, and what its clients are told (DNS, routes). The dynamic columns are
 * rendered by NetworkService.
 */
@GenerateEventTemplates
@PageMenu(feature = "networks", parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7", icon = "fa-network-wired", weight = 0,
	withPermission = "networks.read")
@ObjectDefinition(resourceKey = Network.RESOURCE_KEY)
@ObjectServiceBean(bean = NetworkService.class)
@TableView(
		defaultColumns = { "running", "name", "endpoint", "pool", "activity" },
		otherColumns = { @DynamicColumn(resourceKey = "running", service = NetworkService.class),
				@DynamicColumn(resourceKey = "endpoint", service = NetworkService.class),
				@DynamicColumn(resourceKey = "pool", service = NetworkService.class),
				@DynamicColumn(resourceKey = "activity", service = NetworkService.class) })
@TableAction(bundle = Network.RESOURCE_KEY, icon = "fa-key", resourceKey = "regenerateKeys",
	target = TableAction.Target.ROW, url = "/vpn-key-regen/{uuid}")
@ObjectViews({
	// The weights rise from 100 to 400 in the order DNS, routes, scripts, advanced.
	@ObjectViewDefinition(value = Network.VIEW_DNS, weight = 100),
	@ObjectViewDefinition(value = Network.VIEW_ROUTES, weight = 200),
	@ObjectViewDefinition(value = Network.VIEW_SCRIPTS, weight = 300),
	@ObjectViewDefinition(value = Network.VIEW_ADVANCED, weight = 400)
})
@ObjectDynamicFields({
	// Ties cidr to the CIDR pool type and the two range ends to RANGE; getPoolRange and
	// calculateAllowedIps read the fields by the same split.
	@ObjectDynamicField(field = "cidr", dependsOn = "poolType", dependsValue = "CIDR"),
	@ObjectDynamicField(field = "rangeStart", dependsOn = "poolType", dependsValue = "RANGE"),
	@ObjectDynamicField(field = "rangeEnd", dependsOn = "poolType", dependsValue = "RANGE"),
})
public class Network extends AbstractUUIDEntity implements NamedDocument {

	// A fixed serialVersionUID keeps Java serialization of this class stable while fields are
	// unchanged.
	private static final long serialVersionUID = -2280441389390545658L;

	// Used by the object definition, the key-regeneration action's bundle and getResourceKey, so
	// renaming it changes all three.
	public static final String RESOURCE_KEY = "networks";
	// Each view name is used both in the ObjectViews list and in the view attribute of the fields
	// placed on that view.
	public static final String VIEW_DNS = "dnsView";
	public static final String VIEW_ROUTES = "routesView";
	public static final String VIEW_SCRIPTS = "networkScriptsView";
	public static final String VIEW_ADVANCED = "advancedNetworkView";

	// Unique, required and marked as the name field; getName returns it for NamedDocument.
	@ObjectField(unique = true, type = FieldType.TEXT, nameField = true, searchable = true)
	@Validator(type = ValidationType.REQUIRED)
	private String name;

	// Starts as true in Java too, so a network built in code matches the declared default.
	@ObjectField(type = FieldType.BOOL, defaultValue = "true")
	private boolean enabled = true;

	// Derived from the name when saved (Driver.networkNameToIface).
	@ObjectField(type = FieldType.TEXT, readOnly = true, searchable = true)
	private String iface;

	// None means the local platform. The network edit page's selector has the id nodeAgentDropdown.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "vpnNodeAgents", renderer = FieldRenderer.DROPDOWN_MENU)
	private VPNNodeAgent nodeAgent;

	// Decides whether cidr or rangeStart and rangeEnd hold the pool; the Java default matches the
	// declared CIDR default.
	@ObjectField(type = FieldType.ENUM, renderer = FieldRenderer.RADIO_BUTTON, defaultValue = "CIDR")
	private PoolType poolType = PoolType.CIDR;

	// Accepts either an IPv4 or an IPv6 CIDR, and is read whenever poolType is not RANGE.
	@ObjectField(type = FieldType.TEXT)
	@Validators({ @Validator(type = ValidationType.CIDR_V4), @Validator(type = ValidationType.CIDR_V6) })
	private String cidr;

	// May be IPv4 or IPv6, and should be the same family as rangeEnd, since calculateAllowedIps
	// parses both ends with one range type.
	@ObjectField(type = FieldType.TEXT)
	@Validators({ @Validator(type = ValidationType.IPV4), @Validator(type = ValidationType.IPV6) })
	private String rangeStart;

	@ObjectField(type = FieldType.TEXT)
	@Validators({ @Validator(type = ValidationType.IPV4), @Validator(type = ValidationType.IPV6) })
	private String rangeEnd;

	// 0 takes the next free port when saved.
	@ObjectField(type = FieldType.INTEGER, defaultValue = "0", searchable = true)
	@Validator(type = ValidationType.RANGE, value = "0-65535")
	private int bindPort;

	// Blank uses the addresses the platform detects.
	@ObjectField(type = FieldType.TEXT)
	@Validators({ @Validator(type = ValidationType.IPV4), @Validator(type = ValidationType.IPV6),
			@Validator(type = ValidationType.HOSTNAME), @Validator(type = ValidationType.EMPTY) })
	private String externalAddress;

	// 0 is the bind port when saved.
	@ObjectField(type = FieldType.INTEGER, defaultValue = "0")
	@Validator(type = ValidationType.RANGE, value = "0-65535")
	private int externalPort;

	// Each entry must be an IPv4 or IPv6 address; the DNS and route lists start empty rather than
	// null.
	@ObjectField(type = FieldType.TEXT, view = VIEW_DNS)
	@Validators({ @Validator(type = ValidationType.IPV4), @Validator(type = ValidationType.IPV6) })
	private Collection<String> dnsAddresses = new ArrayList<>();

	// Each entry must be a hostname.
	@ObjectField(type = FieldType.TEXT, view = VIEW_DNS)
	@Validator(type = ValidationType.HOSTNAME)
	private Collection<String> domainSearch = new ArrayList<>();

	// Adds the DNS servers and domains of the platform's LAN interfaces.
	@ObjectField(type = FieldType.BOOL, view = VIEW_DNS, renderer = FieldRenderer.CHECKBOX)
	private boolean systemDns;

	// Extra routes given as IPv4 or IPv6 CIDRs.
	@ObjectField(type = FieldType.TEXT, view = VIEW_ROUTES)
	@Validators({ @Validator(type = ValidationType.CIDR_V4), @Validator(type = ValidationType.CIDR_V6) })
	private Collection<String> additionalRoutes = new ArrayList<>();

	// The four hook scripts are free text on the scripts view, with no validator.
	@ObjectField(type = FieldType.TEXT_AREA, view = VIEW_SCRIPTS)
	private String preUp;

	@ObjectField(type = FieldType.TEXT_AREA, view = VIEW_SCRIPTS)
	private String postUp;

	@ObjectField(type = FieldType.TEXT_AREA, view = VIEW_SCRIPTS)
	private String preDown;

	@ObjectField(type = FieldType.TEXT_AREA, view = VIEW_SCRIPTS)
	private String postDown;

	// Masquerade unless changed; by weight it is the first of the advanced fields.
	@ObjectField(type = FieldType.ENUM, defaultValue = "MASQUERADE", view = VIEW_ADVANCED, weight = 100)
	private NATType natType = NATType.MASQUERADE;

	// 0 sets no mark.
	@ObjectField(type = FieldType.INTEGER, defaultValue = "0", view = VIEW_ADVANCED, weight = 200)
	private int fwMark;

	@ObjectField(type = FieldType.INTEGER, defaultValue = "0", view = VIEW_ADVANCED, weight = 300)
	private int mtu;

	// Blank sets none.
	@ObjectField(type = FieldType.PASSWORD, view = VIEW_ADVANCED, weight = 400)
	private String presharedKey;

	// The key pair is made when a network without one is saved. The private key is left out of JSON
	// output.
	@ObjectField(type = FieldType.PASSWORD, readOnly = true, hidden = true)
	private String privateKey;

	// Read-only and searchable, and written to JSON, unlike the private key.
	@ObjectField(type = FieldType.TEXT, readOnly = true, searchable = true)
	private String publicKey;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	/**
	 * The address pool in the notation IpUtils.from reads: the CIDR, or "start-end" for a RANGE
	 * pool.
	 */
	public String getPoolRange() {
		return PoolType.RANGE.equals(poolType) ? rangeStart + "-" + rangeEnd : cidr;
	}

	/**
	 * The VPN subnet as CIDRs for a peer's allowed IPs: the CIDR, or the prefixes that exactly cover
	 * a range ("10.0.0.1-10.0.0.6" gives 10.0.0.1/32, 10.0.0.2/31, 10.0.0.4/31, 10.0.0.6/32).
	 */
	public Collection<String> calculateAllowedIps() {
		// Any pool type other than RANGE returns cidr alone, which then must not be null, since
		// List.of throws NullPointerException on a null element.
		if(PoolType.RANGE.equals(poolType)) {
			try {
				// If either end is not an IPv4 address, Ipv4Range.from or to throws
				// IllegalArgumentException, which moves on to the IPv6 parse below.
				return Ipv4Range.from(rangeStart).to(rangeEnd).splitToPrefixes().stream().map(Ipv4Range::toStringInCidrNotation).toList();
			} catch(IllegalArgumentException iae) {
				// For example, 2001:db8::1 to 2001:db8::2 gives two /128 prefixes, as no aligned
				// pair of addresses fits wholly inside the range; if this parse fails too, its
				// exception reaches the caller.
				return Ipv6Range.from(rangeStart).to(rangeEnd).splitToPrefixes().stream().map(Ipv6Range::toStringInCidrNotation).toList();
			}
		}
		// The result is immutable here as well as in the range case, since both List.of and
		// Stream.toList give unmodifiable lists.
		return List.of(cidr);
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getIface() {
		return iface;
	}

	public void setIface(String iface) {
		this.iface = iface;
	}

	public VPNNodeAgent getNodeAgent() {
		return nodeAgent;
	}

	public void setNodeAgent(VPNNodeAgent nodeAgent) {
		this.nodeAgent = nodeAgent;
	}

	public PoolType getPoolType() {
		return poolType;
	}

	public void setPoolType(PoolType poolType) {
		this.poolType = poolType;
	}

	public String getCidr() {
		return cidr;
	}

	public void setCidr(String cidr) {
		this.cidr = cidr;
	}

	public String getRangeStart() {
		return rangeStart;
	}

	public void setRangeStart(String rangeStart) {
		this.rangeStart = rangeStart;
	}

	public String getRangeEnd() {
		return rangeEnd;
	}

	public void setRangeEnd(String rangeEnd) {
		this.rangeEnd = rangeEnd;
	}

	public int getBindPort() {
		return bindPort;
	}

	public void setBindPort(int bindPort) {
		this.bindPort = bindPort;
	}

	public String getExternalAddress() {
		return externalAddress;
	}

	public void setExternalAddress(String externalAddress) {
		this.externalAddress = externalAddress;
	}

	public int getExternalPort() {
		return externalPort;
	}

	public void setExternalPort(int externalPort) {
		this.externalPort = externalPort;
	}

	// Returns the live collection, so a caller's changes reach the entity.
	public Collection<String> getDnsAddresses() {
		return dnsAddresses;
	}

	// Keeps the caller's collection itself rather than a copy; the other collection setters do the
	// same.
	public void setDnsAddresses(Collection<String> dnsAddresses) {
		this.dnsAddresses = dnsAddresses;
	}

	public Collection<String> getDomainSearch() {
		return domainSearch;
	}

	public void setDomainSearch(Collection<String> domainSearch) {
		this.domainSearch = domainSearch;
	}

	public boolean isSystemDns() {
		return systemDns;
	}

	public void setSystemDns(boolean systemDns) {
		this.systemDns = systemDns;
	}

	public Collection<String> getAdditionalRoutes() {
		return additionalRoutes;
	}

	public void setAdditionalRoutes(Collection<String> additionalRoutes) {
		this.additionalRoutes = additionalRoutes;
	}

	public String getPreUp() {
		return preUp;
	}

	public void setPreUp(String preUp) {
		this.preUp = preUp;
	}

	public String getPostUp() {
		return postUp;
	}

	public void setPostUp(String postUp) {
		this.postUp = postUp;
	}

	public String getPreDown() {
		return preDown;
	}

	public void setPreDown(String preDown) {
		this.preDown = preDown;
	}

	public String getPostDown() {
		return postDown;
	}

	public void setPostDown(String postDown) {
		this.postDown = postDown;
	}

	public NATType getNatType() {
		return natType;
	}

	public void setNatType(NATType natType) {
		this.natType = natType;
	}

	public int getFwMark() {
		return fwMark;
	}

	public void setFwMark(int fwMark) {
		this.fwMark = fwMark;
	}

	public int getMtu() {
		return mtu;
	}

	public void setMtu(int mtu) {
		this.mtu = mtu;
	}

	public String getPresharedKey() {
		return presharedKey;
	}

	public void setPresharedKey(String presharedKey) {
		this.presharedKey = presharedKey;
	}

	// Jackson applies an ignore on one accessor to the whole property unless another accessor is
	// annotated, so JSON input does not set the private key either; setPrivateKey is for code.
	@JsonIgnore
	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}
}
