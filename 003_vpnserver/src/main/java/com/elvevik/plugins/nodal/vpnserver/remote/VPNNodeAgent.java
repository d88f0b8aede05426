/*
 * Persisted record of an authorised node agent: its unique name, SSH public key, interface port,
 * SASL uid, device info and owning user. The annotations register it as a listed, menu-linked
 * object that the generic UI cannot create or update. The connected and remoteIp columns are
 * computed by VPNNodeAgentService rather than stored. Static helpers keep one agent per current
 * session.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.repository.NamedDocument;
import com.elvevik.api.session.Session;
import com.elvevik.api.template.DynamicColumn;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.api.user.User;

import java.util.Optional;

@ObjectDefinition(
	resourceKey = "vpnNodeAgents",
	creatable = false,
	updatable = false
)
@ObjectViewDefinition(VPNNodeAgent.CREDENTIALS_VIEW) 
@TableView(defaultColumns = {
		"connected",
		"name",
		"remoteIp",
},
	otherColumns = {
		@DynamicColumn(
			resourceKey = "connected",
			service = VPNNodeAgentService.class
		),
		@DynamicColumn(
			resourceKey = "remoteIp",
			service = VPNNodeAgentService.class
		)
	},
	multipleDelete = true
)
@PageMenu(
	feature = "networks", weight = 2000,
	parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7",
	withPermission = VPNNodeAgent.RESOURCE_KEY + ".read",
	icon = "fa-circle-nodes"
)
@GenerateEventTemplates
@LicensedFeature(value = "VPNNodeAgents",group = FeatureGroup.FREE) 
public class VPNNodeAgent extends AbstractUUIDEntity implements NamedDocument {

	public static final String RESERVED_LOCAL = "local";
	
	private static final long serialVersionUID = 7063167650107238616L;

	// Must be present and unique; the controller's rename and deauthorize endpoints look agents up
	// by this name.
	@ObjectField(unique = true, type = FieldType.TEXT, nameField = true, searchable = true)
	@Validator(type =  ValidationType.REQUIRED)
	private String name;
	
	// The controller uses this key to verify the signatures on rename and deauthorize requests.
	@ObjectField(type = FieldType.TEXT_AREA, view = CREDENTIALS_VIEW)
	private String publicKey;
	
	// Returned to the agent in the key-exchange configuration payload.
	@ObjectField(type = FieldType.TEXT, readOnly = true, view = CREDENTIALS_VIEW)
	private int ifacePort;
	
	// AttachedVPNNodeAgent sets this as the SASL uid when opening the agent's bus.
	@ObjectField(type = FieldType.TEXT, readOnly = true, view = CREDENTIALS_VIEW)
	private long saslUid;

	@ObjectField(type = FieldType.TEXT, view = CREDENTIALS_VIEW)
	private String deviceInfo;
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, readOnly = true, searchable = true,  references = "users", view = CREDENTIALS_VIEW)
	private User user;

	// Also forms the menu permission name, giving "vpnNodeAgents.read".
	public final static String RESOURCE_KEY = "vpnNodeAgents";
	
	public final static String CREDENTIALS_VIEW = "sshCredentialsView";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public int getIfacePort() {
		return ifacePort;
	}

	public void setIfacePort(int ifacePort) {
		this.ifacePort = ifacePort;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}


	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}


	public long getSaslUid() {
		return saslUid;
	}

	public void setSaslUid(long saslUid) {
		this.saslUid = saslUid;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	// When there is no current session, get returns empty and set and clear do nothing. The
	// attribute is keyed by class, so a session holds at most one agent.
	public static Optional<VPNNodeAgent> get() {
		return Session.getOr().map(s -> s.getAttribute(VPNNodeAgent.class));
	}

	public static void set(VPNNodeAgent agent) {
		Session.getOr().ifPresent(s -> s.setAttribute(VPNNodeAgent.class, agent));
	}

	public static void clear() {
		Session.getOr().ifPresent(s -> s.removeAttribute(VPNNodeAgent.class));
		
	}
}
