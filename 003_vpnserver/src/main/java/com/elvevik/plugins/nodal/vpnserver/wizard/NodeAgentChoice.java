/*
 * Form object for picking the node agent that will host the network, rendered as a dropdown over
 * the vpnNodeAgents reference. A null agent stands for the local platform. The sections read it
 * through state.getObjectOr(NodeAgentChoice.class) and map it to the agent.
 */
package com.elvevik.plugins.nodal.vpnserver.wizard;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgent;

@ObjectDefinition(type = ObjectType.OBJECT, resourceKey = NodeAgentChoice.RESOURCE_KEY, bundle = NetworkWizard.RESOURCE_KEY)
public class NodeAgentChoice extends AbstractUUIDEntity {

	private static final long serialVersionUID = -4869719558843794602L;
	
	public static final String RESOURCE_KEY = "nodeAgentChoice";

	/**
	 * NodeAgentChoiceSection pre-fills this with the first attached agent that reports OK, and
	 * leaves it null when there is none.
	 */
	@ObjectField(
			type = FieldType.OBJECT_REFERENCE, references = "vpnNodeAgents", renderer = FieldRenderer.DROPDOWN_MENU)
	private VPNNodeAgent nodeAgent;

	public VPNNodeAgent getNodeAgent() {
		return nodeAgent;
	}

	public void setNodeAgent(VPNNodeAgent nodeAgent) {
		this.nodeAgent = nodeAgent;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

}
