/*
 * JSON endpoints that report VPN throughput statistics. Both endpoints are marked with a system
 * authenticated context and hand the work to the network stats service. The tenant comes from the
 * controller's current tenant. Tenant-wide summaries are returned as a map, and a single peer's
 * summary is looked up by its public key.
 */
package com.elvevik.plugins.nodal.vpnserver.controllers;

import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.plugins.nodal.vpnserver.NetworkStatsService;
import com.elvevik.plugins.nodal.vpnserver.NetworkStatsServiceImpl.NetworkSummary;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;
import java.util.Objects;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class VPNStatsController extends AuthenticatedController {

    static Logger LOG = LoggerFactory.getLogger(VPNStatsController.class);
    
    @Autowired
    private NetworkStatsService networkStatsService; 
    
    @AuthenticatedContext(system = true)
    @RequestMapping(value = "/vpn-graph/throughput-summary", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
    @ResponseBody
    @ResponseStatus(value = HttpStatus.OK)
    public Map<String,NetworkSummary> throughputSummary(HttpServletRequest request, HttpServletResponse response) {
    	// Every summary the stats service holds for the current tenant, keyed by string.
    	return networkStatsService.summaries(getCurrentTenant());
	}

    @AuthenticatedContext(system = true)
    @RequestMapping(value = "/vpn-graph/peer-throughput", method = RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
    @ResponseBody
    @ResponseStatus(value = HttpStatus.OK)
    public NetworkSummary peerThroughput(HttpServletRequest request, HttpServletResponse response, @RequestParam String pubkey) {
    	var peer = networkStatsService.peer(pubkey);
    	// An unknown key gets a summary for the current tenant with every counter set to zero, so
    	// the response body is never empty.
    	if(Objects.isNull(peer))
    		return new NetworkSummary(getCurrentTenant(), 0, 0, 0, 0, 0, 0, 0);
    	return peer;
	}
}
