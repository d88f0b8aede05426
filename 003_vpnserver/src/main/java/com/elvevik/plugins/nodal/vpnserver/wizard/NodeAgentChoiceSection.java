/*
 * Wizard page for choosing a node agent; it is hidden in on-premises mode, where only the local
 * agent applies. Before rendering, it creates the choice object if needed and, while no agent is
 * set, preselects the first attached agent whose status is OK. Validation resets the port test,
 * then rejects a missing agent in cloud mode and a chosen agent that is detached or not ready.
 */
package com.elvevik.plugins.nodal.vpnserver.wizard;

import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.template.ValidationException;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgent;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;

import java.util.List;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

public class NodeAgentChoiceSection extends NetworkSection {

	@Autowired
	private VPNNodeAgentService nodeAgentService;
	
	public NodeAgentChoiceSection() {
		super(NetworkWizard.RESOURCE_KEY, 10000);
	}
	
	@Override
	public boolean isHidden() {
		
		/*
		 * If on premises, then this is hidden as only the local Nodal Agent
		 * can be used
		 */
		return nodeAgentService.resolveMode() == VPNConfiguration.VPNMode.ON_PREM;
	}
	
	@Override
	public void beforeProcess(Document document, WizardState state) {
		
		var choice = state.getObjectOr(NodeAgentChoice.class).orElse(null);
		// Storing the new object in the state lets the form bind to it and lets later pages find
		// it.
		if(Objects.isNull(choice))
			state.setObject(this, choice = new NodeAgentChoice());
		if(Objects.isNull(choice.getNodeAgent())) {
			// Each agent is checked for attachment and status one at a time, and the order from
			// streamAll decides which agent gets preselected.
			List<VPNNodeAgent> nodeAgents = nodeAgentService.streamAll()
				.filter(nag -> {
					var attached = nodeAgentService.getAttachedNodeAgent(nag);
					return attached.isPresent() && attached.get().isOK();
				})
				.toList();
	
			// With no ready agent, the choice stays null, which means the local platform.
			if(!nodeAgents.isEmpty())
				choice.setNodeAgent(nodeAgents.get(0));
		}
	}

	@Override
	protected void onValidate(UUIDEntity object, WizardState state) {
		
		// Resetting first means any change of agent, even one that then fails validation,
		// invalidates an earlier port test.
		NodeAgentTestSection.resetPortTest();
		
		var choice = (NodeAgentChoice)object;
		
		var nag = choice.getNodeAgent();
		// Only cloud mode requires an agent; in other modes a null choice means the local
		// platform.
		if(Objects.isNull(nag) && nodeAgentService.resolveMode() == VPNConfiguration.VPNMode.CLOUD)
			throw new ValidationException("networkWizard", "error.nodeAgentRequired");
		
		if(Objects.nonNull(nag)) {
			
			// A detached agent fails as offline, and one that is attached but not OK fails as not
			// ready.
			nodeAgentService.getAttachedNodeAgent(nag).
				ifPresentOrElse(attached -> {
					if(!attached.isOK()) {
						throw new ValidationException("networkWizard", "error.nodeAgentNotReady");
					}
				}, () -> {
					throw new ValidationException("networkWizard", "error.nodeAgentOffline");
				});
		}
	}

	@Override
	public void processReview(Document document, WizardState state) {
		super.processReview(document, state);
		renderObjectReview(document, state);
	}

}
