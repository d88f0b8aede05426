/*
 * Wizard page for NetworkMain. Before rendering, it reserves a port for the chosen node agent, or
 * for the local platform, and keeps it in the state parameter RESERVED. Later pages and finish
 * read that parameter, and NetworkWizard releases the port when the state is destroyed while the
 * parameter is still held. Validation checks the name and the address pool through NetworkService,
 * then stamps the derived interface name and the reserved port onto the form object. Review hides
 * the rows of the pool type not in use.
 */
package com.elvevik.plugins.nodal.vpnserver.wizard;

import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.nodal.vpnserver.Driver;
import com.elvevik.plugins.nodal.vpnserver.NetworkService;
import com.elvevik.plugins.nodal.vpnserver.PoolType;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgent;
import com.elvevik.utils.ObjectUtils;

import java.util.Locale;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

public class NetworkMainSection extends NetworkSection {
	
	/**
	 * State parameter key shared by this section, NetworkExternalAccessSection,
	 * NodeAgentTestSection and NetworkWizard for the reserved bind port.
	 */
	public final static String RESERVED = "reserved";
	public final static String NODE = "node";
	
	@Autowired
	private NetworkService networkService; 
	
	@Autowired
	private I18nService i18nService; 

	public NetworkMainSection() {
		super(NetworkWizard.RESOURCE_KEY, 11000);
	}
	
	@Override
	public void beforeProcess(Document document, WizardState state) {
		
		var nag = state.getObjectOr(NodeAgentChoice.class).map(NodeAgentChoice::getNodeAgent);
		// Reserving only while the parameter is unset keeps revisits of this page from reserving a
		// second port.
		if(state.getParameter(RESERVED) == null) {
			state.setParameter(RESERVED, networkService.reservePort(nag));
		}
	}

	@Override
	public void afterProcess(Document document, WizardState state) {
	}

	@Override
	protected void onValidate(UUIDEntity object, WizardState state) {
		
		var network = (NetworkMain) object;
		
		// A missing choice means the checks below run against the local platform's networks.
		var nag = state.getObjectOr(NodeAgentChoice.class).map(NodeAgentChoice::getNodeAgent);
		
		if (!networkService.validateNetworkName(nag, network.getName())) {
			throw new IllegalStateException(
					i18nService.format(NetworkMain.RESOURCE_KEY, Locale.getDefault(), "validation.nameInUse", network.getName()));
		}

		if (PoolType.RANGE.equals(network.getPoolType())) {
			// For the range start "a" and end "b", validateRange receives "a-b".
			if (!networkService.validateRange(nag, network.getRangeStart() + "-" + network.getRangeEnd())) {
				throw new IllegalStateException(i18nService.format(
						NetworkMain.RESOURCE_KEY, Locale.getDefault(), "validation.rangeInUse", network.getName(), network.getRangeStart(),
						network.getRangeEnd()));
			}

		} else if (PoolType.CIDR.equals(network.getPoolType())) {
			if (!networkService.validateRange(nag, network.getCidr())) {
				throw new IllegalStateException(
						i18nService.format(NetworkMain.RESOURCE_KEY, Locale.getDefault(), "validation.cidrInUse", network.getName(), network.getCidr()));
			}
		}
		
		network.setIface(Driver.networkNameToIface(network.getName()));
		// This relies on beforeProcess having stored the port; a missing value would throw
		// NullPointerException when it is unboxed into setPort(int).
		network.setPort((Integer)state.getParameter(RESERVED));
		
		// When no agent is chosen, any VPNNodeAgent object kept under its class name is dropped
		// from the state, so a choice made earlier does not linger.
		nag.ifPresentOrElse(n -> state.setObject(this, n), () -> state.removeObject(VPNNodeAgent.class.getName()));
	}

	@Override
	public void processReview(Document document, WizardState state) {
		super.renderObjectReview(document, state);

		var network = ObjectUtils.assertObject(
				state.getObject(this), NetworkMain.class);
		if (PoolType.RANGE.equals(network.getPoolType())) {
			// Only the rows for the active pool type are left in the summary.
			document.getElementsByClass("summary-row-cidr").remove();
		} else if (PoolType.CIDR.equals(network.getPoolType())) {
			document.getElementsByClass("summary-row-rangeStart").remove();
			document.getElementsByClass("summary-row-rangeEnd").remove();
		}
	}
}
