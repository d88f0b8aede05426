/*
 * Form object holding the externally reachable address and port that clients of a new network
 * should use. Its annotations drive rendering, validation and the wizard summary.
 * NetworkExternalAccessSection fills in placeholders for it, and NetworkWizard.finish copies both
 * values into the saved Network.
 */
package com.elvevik.plugins.nodal.vpnserver.wizard;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;

@ObjectDefinition(scope = ObjectScope.GLOBAL, resourceKey = NetworkExternalAccess.RESOURCE_KEY, type = ObjectType.OBJECT)
public class NetworkExternalAccess extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;
	
	public static final String RESOURCE_KEY = "networkExternalAccess";

	/**
	 * The address may be left blank; the review page then lists the addresses detected for the
	 * chosen node agent, or for the local platform, instead.
	 */
	@ObjectField(type = FieldType.TEXT, options = FieldOptions.SHOW_IN_WIZARD_SUMMARISE)
	@Validators({
		@Validator(type = ValidationType.IPV4),
		@Validator(type = ValidationType.IPV6),
		@Validator(type = ValidationType.HOSTNAME),
		@Validator(type = ValidationType.EMPTY)
	})
	private String externalAddress;

	/**
	 * The default is empty. A value below 1 makes NetworkWizard.finish fall back to the reserved
	 * bind port, so a 0 entered here gives the reserved port. NetworkExternalAccessSection also
	 * clears a shown "0" so the reserved-port placeholder stays visible.
	 */
	@ObjectField(type = FieldType.INTEGER, defaultValue = "", options = FieldOptions.SHOW_IN_WIZARD_SUMMARISE)
	@Validator(type = ValidationType.PORT)
	private Integer externalPort;

	public String getExternalAddress() {
		return externalAddress;
	}

	public void setExternalAddress(String externalAddress) {
		this.externalAddress = externalAddress;
	}

	public Integer getExternalPort() {
		return externalPort;
	}

	public void setExternalPort(Integer externalPort) {
		this.externalPort = externalPort;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
