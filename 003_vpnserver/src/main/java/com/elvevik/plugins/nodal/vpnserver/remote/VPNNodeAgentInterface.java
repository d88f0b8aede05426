/*
 * SSH interface definition for VPN node agents. It reports its own resource key, names
 * VPNNodeAgentInterfaceFactory as the factory that builds its server contexts, and holds the node
 * agents tied to it.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.sshd.SSHInterfaceFactory;

import java.util.ArrayList;
import java.util.Collection;

@ObjectDefinition(resourceKey = VPNNodeAgentInterface.RESOURCE_KEY, bundle = "vpnNodeAgentInterface", type = ObjectType.COLLECTION)
public class VPNNodeAgentInterface extends SSHInterface {

	private static final long serialVersionUID = 7735880486970246083L;

	public static final String RESOURCE_KEY = "vpnNodeAgentInterface";

	/**
	 * References to node agent objects. The list starts empty, and the setter replaces the whole
	 * collection.
	 */
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "vpnNodeAgents")
	private Collection<VPNNodeAgent> devices = new ArrayList<>();

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	@Override
	public Class<? extends SSHInterfaceFactory<?, ?>> getInterfaceFactory() {
		return VPNNodeAgentInterfaceFactory.class;
	}

	public Collection<VPNNodeAgent> getDevices() {
		return devices;
	}

	public void setDevices(Collection<VPNNodeAgent> devices) {
		this.devices = devices;
	}

}
