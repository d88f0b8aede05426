/*
 * Prepares and checks the node-agent port test step of the network wizard, which is hidden when
 * the resolved VPN mode is ON_PREM. afterProcess reads the chosen node agent and external access
 * settings from the wizard state, then writes the port pair, agent id and, when an attached agent
 * exists, its addresses into the portTest element and the failure-message arguments. Validation
 * reads the port test task from the HTTP session, and resetPortTest closes and removes that same
 * session task.
 */
package com.elvevik.plugins.nodal.vpnserver.wizard;

import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.template.ValidationException;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration;
import com.elvevik.plugins.nodal.vpnserver.remote.AttachedVPNNodeAgent;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgent;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNPortTestTask;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

public class NodeAgentTestSection extends NetworkSection {

	@Autowired
	private VPNNodeAgentService nodeAgentService; 
	
	public NodeAgentTestSection() {
		super("networkWizard", 14000);
	}


	@Override
	public boolean isHidden() {
		return nodeAgentService.resolveMode() == VPNConfiguration.VPNMode.ON_PREM;
	}
	
	@Override
	public void afterProcess(Document document, WizardState state) {
		
		// The jsoup dataset map is backed by the element, so each put below becomes a data-*
		// attribute on portTest.
		Map<String,String> data = document.getElementById("portTest").dataset();
		VPNNodeAgent nodeAgent = state.getObject(NodeAgentChoice.class).getNodeAgent();
		NetworkExternalAccess externalAccess = state.getObject(NetworkExternalAccess.class);

		
		Optional<AttachedVPNNodeAgent> agentOr = nodeAgentService.getAttachedNodeAgent(nodeAgent);
		String externalPort = calcExternalPort(state, externalAccess);
		String internalPort = calcInternalPort(state);
		// Internal port first, for example reserved 51820 with no external port gives
		// "51820-51820".
		String ports = internalPort + "-" + externalPort;
		
		data.put("port", ports);
		data.put("agent", nodeAgent.getUuid());
		// Without an attached agent only port and agent are set, and the lan text and failure
		// arguments stay as in the template.
		agentOr.ifPresent(agent -> {
			String externalAddress = calcExternalAddress(agent, externalAccess);
			data.put("address", externalAddress);
			data.put("lan", agent.getLocalHostname());
			
			document.getElementById("lan").text(agent.getLocalHostname() + ":" + internalPort);
			
			document.getElementById("nodeAgentTestGeneralFailure").attr("jad:arg0",
					externalAddress + ":" + externalPort);
			
			document.getElementById("nodeAgentTestGeneralFailure2").attr("jad:arg0", externalPort)
					.attr("jad:arg1", externalAddress).attr("jad:arg2", internalPort).attr("jad:arg3",
							agent.getLocalHostname());
			
			document.getElementById("nodeAgentTestGeneralFailure4").attr("jad:arg0",
					externalPort);
		});
	}
	
	@Override
	protected void onValidate(UUIDEntity object, WizardState state) {
		
		VPNPortTestTask task = (VPNPortTestTask) Request.get().getSession().
				getAttribute(VPNPortTestTask.class.getName());
		
		// The step passes only once a session task exists and has reached SUCCESS, so a missing or
		// still running test blocks the wizard.
		if(task==null || task.getState()!=VPNPortTestTask.State.SUCCESS) {
			throw new ValidationException("networkWizard", "nodeAgentTest.notComplete");
		}
		
	}

	static String calcExternalPort(WizardState state, NetworkExternalAccess externalAccess) {
		// An external port of 0 or below means unset and falls back to the reserved internal port.
		return String.valueOf(externalAccess.getExternalPort() < 1 ? calcInternalPort(state) : externalAccess.getExternalPort());
	}

	static String calcExternalAddress(AttachedVPNNodeAgent agent, NetworkExternalAccess externalAccess) {
		// A blank override uses every address the agent reports, joined like "a, b".
		return StringUtils.isBlank(externalAccess.getExternalAddress()) ?
				String.join(", ", agent.getExternalAddresses()) : externalAccess.getExternalAddress();
	}

	static String calcInternalPort(WizardState state) {
		// The RESERVED parameter must hold an Integer; if it is absent this throws a
		// NullPointerException.
		return ((Integer) state.getParameter(NetworkMainSection.RESERVED)).toString();
	}

	public static VPNPortTestTask resetPortTest() {
		HttpServletRequest req = Request.get();
		VPNPortTestTask task = getTask(req);
		// The finally block clears the session attribute even if close fails, and the closed task
		// or null is returned.
		try {
			if(task!=null) {
				task.close();
			}
		} finally {
			req.getSession().removeAttribute(VPNPortTestTask.class.getName());
		}
		return task;
	}
	
	private static VPNPortTestTask getTask(HttpServletRequest req) {
		return (VPNPortTestTask) req.getSession().
				getAttribute(VPNPortTestTask.class.getName());
	}
}
