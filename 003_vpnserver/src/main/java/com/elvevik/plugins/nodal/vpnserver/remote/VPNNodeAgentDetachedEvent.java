/*
 * Event raised when a VPN node agent detaches, built from the agent and optionally the error that
 * caused it. It takes its name from the agent, and its annotations register it as a global,
 * audited object that can't be created, updated or deleted.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.AuditedObject;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;

@AuditedObject
@ObjectDefinition(resourceKey = VPNNodeAgentDetachedEvent.RESOURCE_KEY, scope = ObjectScope.GLOBAL, 
			type = ObjectType.OBJECT, bundle = "vpnNodeAgents", 
			creatable = false, updatable = false, deletable = false)
@ObjectViews({ @ObjectViewDefinition(
				bundle = "vpnNodeAgents", value = "object") })
public class VPNNodeAgentDetachedEvent extends ObjectEvent<VPNNodeAgent> {

	private static final long serialVersionUID = 6612104802338158304L;

	public static final String RESOURCE_KEY = "vpnNodeAgentDetached";

	private VPNNodeAgent object;
	
	// The agent must be non-null, because its name is read here.
	public VPNNodeAgentDetachedEvent(VPNNodeAgent object) {
		super(RESOURCE_KEY, "networks");
		this.object = object;
		setName(object.getName());
	}
	
	public VPNNodeAgentDetachedEvent(VPNNodeAgent object, Throwable error) {
		super(RESOURCE_KEY, "networks", error);
		this.object = object;
		setName(object.getName());
	}
	
	@Override
	public VPNNodeAgent getObject() {
		return object;
	}

}
