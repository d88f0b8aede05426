/*
 * Main settings form for a new network: a name, an address pool given either as a CIDR block or as
 * a start/end range, and hidden port and interface fields. The dynamic-field annotations show cidr
 * only when poolType is CIDR, and the range fields only when it is RANGE. NetworkMainSection
 * checks these values against existing networks and fills in port and iface. NetworkWizard.finish
 * then copies the fields into the persisted Network.
 */
package com.elvevik.plugins.nodal.vpnserver.wizard;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;
import com.elvevik.api.templates.ObjectDynamicField;
import com.elvevik.api.templates.ObjectDynamicFields;
import com.elvevik.plugins.nodal.vpnserver.PoolType;

@ObjectDefinition(
	type = ObjectType.OBJECT,
	scope = ObjectScope.GLOBAL,
	resourceKey = NetworkMain.RESOURCE_KEY,
	bundle = NetworkMain.RESOURCE_KEY
)
@ObjectDynamicFields({
	// The dependsValue strings name the PoolType constants, so renaming CIDR or RANGE means
	// editing these strings too.
	@ObjectDynamicField(field = "cidr", dependsOn = "poolType", dependsValue = "CIDR"),
	@ObjectDynamicField(field = "rangeStart", dependsOn = "poolType", dependsValue = "RANGE"),
	@ObjectDynamicField(field = "rangeEnd", dependsOn = "poolType", dependsValue = "RANGE"),
})
public class NetworkMain extends AbstractUUIDEntity {

	private static final long serialVersionUID = -5787732201268485137L;
	
	public final static String RESOURCE_KEY = "networkMain";

	@ObjectField(type = FieldType.TEXT)
	@Validator(type = ValidationType.REQUIRED)
	private String name = "nodal-vpn";

	@ObjectField(type = FieldType.ENUM, renderer = FieldRenderer.RADIO_BUTTON, defaultValue = "CIDR")
	private PoolType poolType = PoolType.CIDR;

	// When the pool type is CIDR, this text is passed whole to NetworkService.validateRange to
	// check for overlaps.
	@ObjectField(type = FieldType.TEXT, defaultValue = "172.16.0.0/24")
	@Validators({ @Validator(type = ValidationType.CIDR_V4), @Validator(type = ValidationType.CIDR_V6),
			@Validator(type = ValidationType.REQUIRED) })
	private String cidr;

	// When the pool type is RANGE, start and end are joined with a hyphen before validation, so
	// start "a" and end "b" are checked as "a-b".
	@ObjectField(type = FieldType.TEXT, defaultValue = "172.16.0.1")
	@Validators({ @Validator(type = ValidationType.IPV4), @Validator(type = ValidationType.IPV6),
			@Validator(type = ValidationType.REQUIRED) })
	private String rangeStart;

	@ObjectField(type = FieldType.TEXT, defaultValue = "172.16.0.255")
	@Validators({ @Validator(type = ValidationType.IPV4), @Validator(type = ValidationType.IPV6),
			@Validator(type = ValidationType.REQUIRED) })
	private String rangeEnd;
	
	// Hidden and 0 until NetworkMainSection.onValidate copies the reserved port in; it appears
	// only in the wizard summary.
	@ObjectField(hidden = true, options = FieldOptions.SHOW_IN_WIZARD_SUMMARISE, type = FieldType.INTEGER, defaultValue = "0")
	private int port = 0;
	
	// Hidden and empty until validation sets it from the network name, so renaming the network
	// changes the interface on the next validation.
	@ObjectField(hidden = true, options = FieldOptions.SHOW_IN_WIZARD_SUMMARISE, type = FieldType.TEXT, defaultValue = "")
	private String iface = "";

	public String getIface() {
		return iface;
	}

	public void setIface(String iface) {
		this.iface = iface;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getName() {
		return name;
	}

	public void setName(String networkName) {
		this.name = networkName;
	}

	public String getCidr() {
		return cidr;
	}

	public void setCidr(String networkCidr) {
		this.cidr = networkCidr;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	// Decides which pool fields are used. Review removes the summary rows of the other type, and
	// finish copies all of them regardless.
	public PoolType getPoolType() {
		return poolType;
	}

	public String getRangeStart() {
		return rangeStart;
	}

	public String getRangeEnd() {
		return rangeEnd;
	}

	public void setPoolType(PoolType poolType) {
		this.poolType = poolType;
	}

	public void setRangeStart(String rangeStart) {
		this.rangeStart = rangeStart;
	}

	public void setRangeEnd(String rangeEnd) {
		this.rangeEnd = rangeEnd;
	}

}
