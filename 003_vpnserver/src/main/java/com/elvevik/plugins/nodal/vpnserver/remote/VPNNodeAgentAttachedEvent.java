/*
 * Audited event recording that a node agent attached, optionally carrying the error from a failed
 * attempt. It is a global object that cannot be created, updated or deleted, and its labels and
 * view come from the VPN node agent bundle.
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
@ObjectDefinition(resourceKey = VPNNodeAgentAttachedEvent.RESOURCE_KEY,
	bundle = VPNNodeAgent.RESOURCE_KEY, 
	type = ObjectType.OBJECT, scope = ObjectScope.GLOBAL, 
	creatable = false, updatable = false, deletable = false)
@ObjectViews({
	@ObjectViewDefinition(value = "object", bundle = VPNNodeAgent.RESOURCE_KEY)
}) 
public class VPNNodeAgentAttachedEvent extends ObjectEvent<VPNNodeAgent> {

	private static final long serialVersionUID = 1738033605335195208L;
	
	public static final String RESOURCE_KEY = "vpnNodeAgentAttached";

	private VPNNodeAgent object;

	// Both constructors copy the agent's name into the event name, so the agent must not be null.
	public VPNNodeAgentAttachedEvent(VPNNodeAgent object) {
		super(RESOURCE_KEY, "networks");
		this.object = object;
		setName(object.getName());
	}
	
	public VPNNodeAgentAttachedEvent(VPNNodeAgent object, Throwable error) {
		super(RESOURCE_KEY, "networks", error);
		this.object = object;
		setName(object.getName());
	}

	@Override
	public VPNNodeAgent getObject() {
		return object;
	}
	
}
