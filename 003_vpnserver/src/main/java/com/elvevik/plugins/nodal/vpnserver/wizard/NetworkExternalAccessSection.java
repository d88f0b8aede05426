/*
 * Wizard page for NetworkExternalAccess. After rendering, it uses the first detected external
 * address of the chosen node agent as the address placeholder, or that of the local platform when
 * no agent is chosen. It also puts the port reserved by NetworkMainSection in as the port
 * placeholder. On review it shows the port computed by NodeAgentTestSection and, when no address
 * was entered, every detected address. Validating resets the port test so that it runs again
 * against the new values.
 */
package com.elvevik.plugins.nodal.vpnserver.wizard;

import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.nodal.vpnserver.PlatformServiceSupplemental;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgent;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

public class NetworkExternalAccessSection extends NetworkSection {

	@Autowired
	private VPNNodeAgentService nodeAgentService;

	public NetworkExternalAccessSection() {
		super(NetworkExternalAccess.RESOURCE_KEY, 13000);
	}
	
	@Override
	public void afterProcess(Document document, WizardState state) {

		Optional<VPNNodeAgent> nag = state.getObjectOr(NodeAgentChoice.class).
				map(NodeAgentChoice::getNodeAgent);
		
		String[] addrs;
		if(nag.isPresent()) {
			// An agent that was chosen but is no longer attached yields an empty array, so the
			// placeholder falls back to the explanatory text instead of failing.
			addrs = nodeAgentService.getAttachedNodeAgent(nag.get()).map(attached -> {
				return attached.getExternalAddresses();
			}).orElse(new String[0]);
		}
		else {
			addrs = nodeAgentService.localPlatformServiceSupplemental().getExternalAddresses();
		}
		
		// Only the first detected address is offered as a hint, even when the agent reports
		// several.
		var txt = addrs.length > 0 ? addrs[0] : "Could not automatically determine address";
		document.getElementById("externalAddress").attr("placeholder", txt);
		
		var externalPortEl = document.getElementById("externalPort");
		// A stored port of 0 would otherwise show as a literal "0" and hide the placeholder below.
		if(externalPortEl.val().equals("0")) {
			externalPortEl.val("");
		}
		// RESERVED is set in NetworkMainSection.beforeProcess. If this page renders before that
		// has run, String.valueOf turns the missing value into the text "null".
		externalPortEl.attr("placeholder", String.valueOf((Integer) state.getParameter(NetworkMainSection.RESERVED)));
	}

	@Override
	protected void onValidate(UUIDEntity object, WizardState state) {
		super.onValidate(object, state);
		// The external address or port may have changed, so any earlier port test result no longer
		// applies.
		NodeAgentTestSection.resetPortTest();
	}

	@Override
	public void processReview(Document document, WizardState state) {
		super.renderObjectReview(document, state, true);
		document.getElementById("summary-value-externalPort").text(
				NodeAgentTestSection.calcExternalPort(
						state, state.getObject(NetworkExternalAccess.class)));
		var externalAddrEl = document.getElementById("summary-value-externalAddress");
		var nag = state.getObjectOr(NodeAgentChoice.class).
				map(NodeAgentChoice::getNodeAgent);
		if(StringUtils.isBlank(externalAddrEl.val())) {
			// Unlike afterProcess, review treats a vanished agent as an error and throws instead
			// of showing nothing.
			PlatformServiceSupplemental ps = nag.isEmpty() ? nodeAgentService.localPlatformServiceSupplemental() :
				nodeAgentService.getAttachedNodeAgent(nag.get()).
					orElseThrow(() -> new IllegalStateException("Agent gone."));
			externalAddrEl.text(
					String.join(", ", ps.getExternalAddresses()));
		}
	}
}
