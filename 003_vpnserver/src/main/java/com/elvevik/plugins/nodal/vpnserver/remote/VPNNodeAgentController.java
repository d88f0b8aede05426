/*
 * Serves two groups of endpoints. The first is admin-only JSON: running a port test against an
 * attached agent, and listing every agent with its connection state. The second is called by
 * agents themselves: key exchange under an OAuth2 requirement, plus rename and deauthorize, which
 * need a payload signed with the agent's stored key. A port test lives in the HTTP session: a
 * status call creates it, a start call configures it and runs it on its own thread, and later
 * status calls poll it.
 */
package com.elvevik.plugins.nodal.vpnserver.remote;

import com.elvevik.api.auth.oauth2.OAuth2ErrorResponse;
import com.elvevik.api.auth.oauth2.OAuth2Requirement;
import com.elvevik.api.auth.oauth2.OAuth2Token;
import com.elvevik.api.auth.oauth2.ResponseEntityException;
import com.elvevik.api.cluster.ClusterManager;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.json.ResourceList;
import com.elvevik.api.json.ResourceStatus;
import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.nodal.vpnserver.oauth2.VPNAgentNodeScope;
import com.elvevik.plugins.nodal.vpnserver.wizard.NodeAgentTestSection;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.util.ByteArrayReader;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.function.Function;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class VPNNodeAgentController extends AuthenticatedController implements PluginController {

	private static Logger LOG = LoggerFactory.getLogger(VPNNodeAgentServiceImpl.class);

	@Autowired
	private VPNNodeAgentService vpnNodeAgentService; 

	@Autowired
	private TenantService tenantService; 

	@Autowired
	private PermissionService permissionService; 
	
	@Autowired
	private ClusterManager clusterManager; 
	
	@RequestMapping(value = "/app/api/port-test/{agent}", method = RequestMethod.GET, produces = { "application/json" })
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	@AuthenticatedContext
	public ResourceStatus<VPNPortTestTask> portTestStatus(HttpServletRequest request, HttpServletResponse response, @PathVariable(required = true, name = "agent") String agent) throws Exception {
		VPNPortTestTask task = getOrCreatePortTestTask(request, agent);
		return new ResourceStatus<>(task);
	}
	
	@RequestMapping(value = "/app/api/port-test-reset/{agent}", method = RequestMethod.GET, produces = { "application/json" })
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	@AuthenticatedContext
	public ResourceStatus<VPNPortTestTask> retryTestStatus(HttpServletRequest request, HttpServletResponse response, @PathVariable(required = true, name = "agent") String agent) throws Exception {
		// The shared port-test state is reset before the session's task is fetched or created.
		NodeAgentTestSection.resetPortTest();
		VPNPortTestTask task = getOrCreatePortTestTask(request, agent);
		return new ResourceStatus<>(task);
	}
	
	@RequestMapping(value = "/app/api/port-test/{agent}/{port}/{addresses}", method = RequestMethod.GET, produces = { "application/json" })
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	@AuthenticatedContext
	public ResourceStatus<VPNPortTestTask> portTest(HttpServletRequest request, HttpServletResponse response, 
			@PathVariable(required = true, name = "agent") String agent, 
			@PathVariable(required = true, name = "port") String portSpec, 
			@PathVariable(required = true, name = "addresses") String addresses) throws Exception {
		VPNPortTestTask task = getOrCreatePortTestTask(request, agent);
		// A task can be started only once from IDLE; further starts are rejected until it is reset
		// or replaced.
		if(task.getState() != VPNPortTestTask.State.IDLE)
			throw new IllegalStateException("Already started.");
		
		// "8080-9090" gives internal 8080 and external 9090, while "8080" uses 8080 for both. A
		// non-numeric part throws NumberFormatException.
		var portSpecArr = portSpec.split("-");
		var internal = Integer.parseInt(portSpecArr[0]);
		var external = portSpecArr.length > 1 ? Integer.parseInt(portSpecArr[1]) : internal;
		task.setPorts(internal, external);
		task.setAddress(addresses.split(","));
		// The test runs on its own thread and this call returns at once, so the client must poll
		// the status endpoint for progress.
		var thread = new Thread(task, "VPNPortTest" + task.getAgent().getUUID());
		thread.start();
		return new ResourceStatus<>(task);
		
	}

	@RequestMapping(value = "/app/api/nodes", method = RequestMethod.GET, produces = { "application/json" })
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	@AuthenticatedContext
	public ResourceList<VPNNodeAgentStatusSummary> agents(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return new ResourceList<>(vpnNodeAgentService.streamAll().map(nag -> {
			// Agents without an attachment are listed with an empty address and both flags false.
			var attached = vpnNodeAgentService.getAttachedNodeAgent(nag);
			if(attached.isPresent()) {
				return new VPNNodeAgentStatusSummary(
						nag.getUuid(), 
						nag.getName(), 
						attached.get().getRemoteAddress(), 
						true,
						attached.get().isOK()
				);
			}
			else {
				return new VPNNodeAgentStatusSummary(
						nag.getUuid(), 
						nag.getName(), 
						"", 
						false,
						false
				);
			}
		}).toList());		
	}
	
	@RequestMapping(value = "/nodal-agent/exchange-keys", method = RequestMethod.POST, produces = { "application/json" })
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	@OAuth2Requirement("exchangeVPNKeys")
	public Object exchangeKeys(HttpServletRequest request, HttpServletResponse response, 
			@RequestParam(required = true) String pubkey,
			@RequestParam(required = true) String name,
			@RequestParam(required = false) String deviceInfo,
			@RequestParam(required = true) long saslUid,
			@RequestParam(required = false) boolean force) throws Exception {
		
		try {
			var tkn = OAuth2Token.get();
			VPNNodeAgent device = null;
			// With force, an existing record is replaced through updateNode, and the registration
			// error mapping below is skipped.
			if(force) {
				device = vpnNodeAgentService.updateNode(tkn.getOwner(), name, pubkey, deviceInfo);
			}
			else {
				try {
					device = vpnNodeAgentService.registerNode(tkn.getOwner(), name, pubkey, deviceInfo, saslUid);
				} catch (ObjectException oee) {
					LOG.error("Failed to register nodal agent.", oee);
					// Each registration failure becomes a 400 response: license errors with the
					// "license" code, repository conflicts with "conflict", and anything else with
					// "general".
					throw new ResponseEntityException(new ResponseEntity<>(new OAuth2ErrorResponse("license", oee.getMessage()), HttpStatus.BAD_REQUEST));
				} catch (RepositoryException re) {
					LOG.error("Failed to register nodal agent.", re);
					throw new ResponseEntityException(new ResponseEntity<>(new OAuth2ErrorResponse("conflict", 
							MessageFormat.format("The agent named {0} cannot be authorized as it already exists. Either\n" + 
									"remove the existing device manually using the web portal, or use the\n" + 
									"--force option when authorizing. That will replace the existing device.\n" + 
									"If the existing agent still exists, it would then stop working itself\n" + 
									"and need re-authorization.\n", name)), 
							HttpStatus.BAD_REQUEST));
				}
				catch (Exception e) {
					LOG.error("Failed to register nodal agent.", e);
					throw new ResponseEntityException(new ResponseEntity<>(new OAuth2ErrorResponse("general", e.getMessage()), HttpStatus.BAD_REQUEST));
				}
			}
			
			
			String hostname;
			// The port is stripped from the request host, so "host:8443" becomes "host". This is
			// used only when the cluster has no external hostname.
			String addr = Request.getThisHost(request);
			hostname = addr;
			int idx = addr.indexOf(':');
			if(idx != -1) {
				hostname = addr.substring(0, idx);
			}
			
			
			return new VPNAgentNodeScope.ConfigurationPayload(
					SshKeyUtils.getFormattedKey(vpnNodeAgentService.serverKey().getPublicKey(), VPNSSHDClusterServiceProvider.VPN_NODE_AGENT_SERVER_KEY),
					clusterManager.getServerId(),
					tkn.getOwner().getUsername(),
					clusterManager.getExternalHostname().orElse(hostname),
					device.getIfacePort(),
					name,
					tenantService.getCurrentTenant().getUuid());
		} catch(ResponseEntityException ree) {
			// This returns an error entity instead of the payload, which is why the method's
			// return type is Object.
			return ree.getEntity();
		}
	}
	
	@RequestMapping(value = "/nodal-agent/rename", method = RequestMethod.POST, produces = { "application/json" })
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public void rename(HttpServletRequest request, HttpServletResponse response, 
			@RequestParam(required = true) String name, 
			@RequestParam(required = true) String newName,
			@RequestParam(required = false) String sig,
			@RequestParam(required = false) String payload) throws Exception {
		// This endpoint has no authenticated context; it is guarded only by the signature check in
		// doProtectedOp.
		doProtectedOp(name, sig, payload, device-> {
			vpnNodeAgentService.rename(device, newName);
			return null;
		});
	}
	
	@RequestMapping(value = "/nodal-agent/deauthorize", method = RequestMethod.POST, produces = { "application/json" })
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public void deauthorize(HttpServletRequest request, HttpServletResponse response, 
			@RequestParam(required = true) String name,
			@RequestParam(required = false) String sig,
			@RequestParam(required = false) String payload) throws Exception {
		
		doProtectedOp(name, sig, payload, device-> {
			try {
				vpnNodeAgentService.detachFromNodeAgent(device);
			}
			finally { 
				vpnNodeAgentService.deleteObject(device);
			}
			return null;
		});
		
	}

	/**
	 * Runs under the system permission context. It looks up the agent by name and verifies the
	 * Base64 signature over the Base64-decoded payload using the agent's stored public key. Only
	 * after that check passes is the operation applied to the agent.
	 */
	private <R> R doProtectedOp(String name, String sig, String payload, Function<VPNNodeAgent, R> callable) throws Exception {
		try(PermissionService.UncheckedCloseable ctx = permissionService.systemContext()) {
			try(ByteArrayReader bar = new ByteArrayReader(Base64.getDecoder().decode(payload))) {
				VPNNodeAgent device = vpnNodeAgentService.getNodeAgentByName(name);
				// A signature that doesn't verify is reported as not found
				byte[] signature = Base64.getDecoder().decode(sig);
				if(!SshKeyUtils.getPublicKey(device.getPublicKey()).verifySignature(signature, Base64.getDecoder().decode(payload))) {
					throw new FileNotFoundException();
				}
				
				return callable.apply(device);
			}
		}
	}
	
	private VPNPortTestTask getOrCreatePortTestTask(HttpServletRequest request, String agent) throws IOException {
		// Requires an administrator, and the agent must currently be attached.
		permissionService.assertAdministrator();
		var vpnNodeAgent = vpnNodeAgentService.getAttachedVPNNodeAgentByUUID(agent);
		if(vpnNodeAgent == null)
			throw new IOException("No such agent.");
		
		// One task is kept per HTTP session under the class name. A session whose task belongs to
		// another agent is rejected instead of being switched to the new agent.
		var task= (VPNPortTestTask)request.getSession().getAttribute(VPNPortTestTask.class.getName());
		if(task == null) {
			task = new VPNPortTestTask(vpnNodeAgent);
			request.getSession().setAttribute(VPNPortTestTask.class.getName(), task);
		}
		else if(!task.getAgent().getUUID().equals(agent)) {
			throw new IllegalStateException("Current task is for different agent.");
		}
		return task;
	}
}
