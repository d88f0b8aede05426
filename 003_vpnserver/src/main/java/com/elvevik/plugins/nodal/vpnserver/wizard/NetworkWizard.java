/*
 * Plugin extension defining the network creation wizard. getDefaultSections builds the page list,
 * leaving out the node agent choice and port test pages in on-premises mode, and autowires each
 * section so its injected services are set. finish combines NetworkMain, the node agent choice,
 * NetworkExternalAccess and the reserved port into a new enabled Network with a freshly generated
 * key pair and saves it. A destroy hook resets the port test and releases the reserved port if the
 * state still holds it.
 */
package com.elvevik.plugins.nodal.vpnserver.wizard;

import com.elvevik.api.app.App;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.wizards.AbstractWizard;
import com.elvevik.api.ui.wizards.WizardSection;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.nodal.core.lib.util.Keys;
import com.elvevik.plugins.nodal.vpnserver.Network;
import com.elvevik.plugins.nodal.vpnserver.NetworkService;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;
import com.elvevik.utils.ObjectUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class NetworkWizard extends AbstractWizard {

	public final static String RESOURCE_KEY = "networkWizard";
	
	@Autowired
	private PageCache pageCache;
	
	@Autowired
	private App applicationService; 
	
	@Autowired
	private NetworkService networkService; 
	
	@Autowired
	private VPNNodeAgentService nodeAgentService;
	
	@Autowired
	private TenantAwareObjectDatabase<Network> networkDatabase;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	@Override
	public Page getCompletePage() throws FileNotFoundException {
		return pageCache.resolvePage(NetworkComplete.class);
	}

	@Override
	protected Class<? extends WizardSection> getSectionClass() {
		return NetworkSection.class;
	}

	@Override
	public void finish(WizardState state) {
		var network = ObjectUtils.assertObject(state.getObject(NetworkMain.class), NetworkMain.class);
		var nag = state.getObjectOr(NodeAgentChoice.class).map(NodeAgentChoice::getNodeAgent);
		var external = state.getObject(NetworkExternalAccess.class); 

		var net = new Network();
		net.setIface(network.getIface());
		net.setName(network.getName());
		net.setCidr(network.getCidr());
		net.setPoolType(network.getPoolType());
		// A null node agent is kept as-is and stands for the local platform.
		net.setNodeAgent(nag.orElse(null));
		net.setRangeStart(network.getRangeStart());
		net.setRangeEnd(network.getRangeEnd());
		// This is the port reserved in NetworkMainSection.beforeProcess, the same value validation
		// copied onto NetworkMain.port.
		Integer port = (Integer) state.getParameter(NetworkMainSection.RESERVED);
		net.setBindPort(port);
		
		// Every network gets its own key pair, stored as Base64 text.
		var pair = Keys.genkey();
		net.setPrivateKey(pair.getBase64PrivateKey());
		net.setPublicKey(pair.getBase64PublicKey());
		net.setEnabled(true);
		net.setExternalAddress(external.getExternalAddress());
		// If 0 is entered and 51820 was reserved, the external port becomes 51820; an entered 443
		// stays 443.
		net.setExternalPort(external.getExternalPort() < 1 ? port : external.getExternalPort());
		
		networkDatabase.saveOrUpdate(net);
		// Clearing the parameter after the save means the destroy hook finds nothing and does not
		// release the port the saved network now uses.
		state.removeParameter(NetworkMainSection.RESERVED);
	}

	@Override
	protected void onGenerateState(WizardState state) {
		state.onDestroyed(wiz -> {
			// The finally block makes sure the reserved port is released even if resetting the
			// port test throws.
			try {
				NodeAgentTestSection.resetPortTest();
			}
			finally {
				Integer resv = (Integer) state.getParameter(NetworkMainSection.RESERVED);
				if(Objects.nonNull(resv)) {
					// The port is released against the same agent it was reserved for, or against
					// the local platform when no agent was chosen.
					networkService.releasePort(state.getObjectOr(NodeAgentChoice.class). 
							map(NodeAgentChoice::getNodeAgent), resv);
				}
			}
		});
	}

	@Override
	protected WizardSection getStartSection() {
		return new NetworkSection(RESOURCE_KEY, RESOURCE_KEY, NetworkWizard.class, 0);
	}

	@Override
	protected Collection<? extends WizardSection> getDefaultSections() {
		var results = new ArrayList<WizardSection>();
		var mode = nodeAgentService.resolveMode();
		// Outside on-premises mode, the sections are added in the order agent choice, main
		// settings, external access, then port test.
		if(mode != VPNConfiguration.VPNMode.ON_PREM) {
			results.add(applicationService.autowire(new NodeAgentChoiceSection()));
		}
		results.add(applicationService.autowire(new NetworkMainSection()));
		results.add(applicationService.autowire(new NetworkExternalAccessSection()));
		if(mode != VPNConfiguration.VPNMode.ON_PREM) {
			results.add(applicationService.autowire(new NodeAgentTestSection()));
		}
		
		return results;
	}

}
