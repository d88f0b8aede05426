/*
 * Audited, broadcastable event that records a network stop, and also a failed stop when an error
 * is supplied. The object definition marks it global and read-only: it cannot be created, updated
 * or deleted. The event carries the network and takes its name from it.
 */
package com.elvevik.plugins.nodal.vpnserver.events;

import com.elvevik.api.cluster.BroadcastableEvent;
import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.AuditedObject;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.plugins.nodal.vpnserver.Network;

@AuditedObject
@ObjectDefinition(resourceKey = "networkStopped", scope = ObjectScope.GLOBAL, type = ObjectType.OBJECT, bundle = "networks", creatable = false, updatable = false, deletable = false)
@ObjectViews(
		@ObjectViewDefinition(value = "object", bundle = "networks"))
public class NetworkStoppedEvent extends ObjectEvent<Network> implements BroadcastableEvent {
	
	private static final long serialVersionUID = -7884022709008710603L;

	public static final String RESOURCE_KEY = "networkStopped";

	private Network object;
	
	/**
	 * Leaves the network null; getObject then returns null.
	 */
	public NetworkStoppedEvent() {
	}
	
	public NetworkStoppedEvent(Network object) {
		super(RESOURCE_KEY, "networks");
		this.object = object;
		// The object must be non-null here, because its name becomes the event name.
		this.setName(object.getName());
	}

	/**
	 * Same as above, but records the failure that came with the stop.
	 */
	public NetworkStoppedEvent(Network object, Throwable error) {
		super(RESOURCE_KEY, "networks", error);
		this.object = object;
		this.setName(object.getName());
	}

	@Override
	public Network getObject() {
		return object;
	}

}
