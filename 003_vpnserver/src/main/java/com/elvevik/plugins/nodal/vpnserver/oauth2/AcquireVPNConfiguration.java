/*
 * Issues VPN device configurations to clients holding an OAuth2 bearer token, acting both as the
 * "acquireVpn" OAuth2 scope and as a plugin web controller. Every path relies on a NetworkClient
 * already attached to the HTTP session. decorateVerificationUri points verification at
 * "/vpn-auth/" plus that client's encoded name, and verifyPermissions asserts the approving user
 * is assigned that client. The POST handler authenticates the token, checks that the client allows
 * device tokens, and acquires a device as the token owner. Failures after authentication are
 * logged and returned as an "invalid_token" error entity.
 */
package com.elvevik.plugins.nodal.vpnserver.oauth2;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.auth.oauth2.OAuth2AuthorizationService;
import com.elvevik.api.auth.oauth2.OAuth2ErrorResponse;
import com.elvevik.api.auth.oauth2.OAuth2Request;
import com.elvevik.api.auth.oauth2.OAuth2Scope;
import com.elvevik.api.auth.oauth2.OAuth2Token;
import com.elvevik.api.auth.oauth2.OAuth2TokenService;
import com.elvevik.api.auth.oauth2.ResponseEntityException;
import com.elvevik.api.auth.oauth2.Strictness;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.user.User;
import com.elvevik.plugins.nodal.vpnserver.AuthMethod;
import com.elvevik.plugins.nodal.vpnserver.ClientIdentifier;
import com.elvevik.plugins.nodal.vpnserver.ConfigurationPayload;
import com.elvevik.plugins.nodal.vpnserver.NetworkClient;
import com.elvevik.plugins.nodal.vpnserver.NetworkDevice;
import com.elvevik.plugins.nodal.vpnserver.NetworkDeviceService;
import com.elvevik.plugins.nodal.vpnserver.OperatingSystem;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Optional;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@Extension
public class AcquireVPNConfiguration implements OAuth2Scope, PluginController {
	
	/**
	 * VPNAgentNodeScope returns the same bundle name as a literal.
	 */
	final static String BUNDLE = "vpnOAuth";
	
	public static final String SCOPE = "acquireVpn";
	
	static Logger LOG = LoggerFactory.getLogger(AcquireVPNConfiguration.class);
	
	@AutowiredExtension
	private OAuth2TokenService tokenService;

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private NetworkDeviceService networkDeviceService;

	@Override
	public String getId() {
		return SCOPE;
	}

	@Override
	public String getBundle() {
		return BUNDLE;
	}

	@Override
	public Strictness getStrictness() {
		return Strictness.LAX;
	}

	@Override
	public String decorateVerificationUri(OAuth2Request oauthRequest, String uri) {
		try {
			// The String-charset overload of URLEncoder.encode declares
			// UnsupportedEncodingException, so it is rewrapped as unchecked. A client named "my
			// vpn" yields "/vpn-auth/my+vpn".
			return OAuth2AuthorizationService.resolveUri(Request.get(), "/vpn-auth/" + URLEncoder.encode(getCurrentNetworkClient().getName(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	@RequestMapping(value="acquire-vpn", method=RequestMethod.POST, produces = "application/json") 
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
    public Object aquireVpn(HttpServletRequest request, 
    						HttpServletResponse response,
    						@RequestHeader(name = "Authorization") String authentication,
    						@RequestParam(required = true) String name,
    						@RequestParam(required = true)  OperatingSystem os,
    						@RequestParam(required = false) String mac,
    						@RequestParam(required = true) String pubkey,
    						@RequestParam(required = true) String instance
    ) throws Exception {

    	
		LOG.info("Require OAuth authentication, checking ..");
		// The outer catch returns the entity of any ResponseEntityException, whether it comes from
		// token authentication or from the inner catch below.
		try {
			OAuth2Token tkn = tokenService.authenticateRequest(request, response, authentication, this);
			
			// Device acquisition and configuration generation run under the token owner's user
			// context, which try-with-resources closes on exit.
			try (PermissionService.UncheckedCloseable ctx = permissionService.userContext(tkn.getOwner())) {
				NetworkClient nc = NetworkClient.getOr(request.getSession()).orElseThrow(() -> new IllegalStateException("NetworkClient is not known."));
				// Client types whose auth methods lack DEVICE_TOKEN are refused before any device
				// is acquired.
				if(!nc.getAuthMethods().contains(AuthMethod.DEVICE_TOKEN)) {
					throw new IllegalArgumentException(MessageFormat.format("The client type ''{0}'' may not use device tokens.", nc.getName()));
				}
				
				LOG.info("Acquiring device {} for {} using client {}", pubkey, instance, nc.getName());
				NetworkDevice dev = networkDeviceService.aquireDevice(new ClientIdentifier(nc, os, name, pubkey, instance, mac),
						tkn.getOwner(), Optional.empty());
				// The payload pairs the generated configuration with the owner's username.
				return new ConfigurationPayload(networkDeviceService.generateConfiguration(dev, true), tkn.getOwner().getUsername());
			} catch (Exception e) {
				LOG.error("Failed to acquire VPN configuration.", e);
				response.addHeader("WWW-Authenticate", "Bearer error=\"invalid_token\" error_description=\"" + e.getMessage() + "\"");
				throw new ResponseEntityException(
						new ResponseEntity<OAuth2ErrorResponse>(
								new OAuth2ErrorResponse("invalid_token", e.getMessage()), HttpStatus.BAD_REQUEST));
			}
		} catch (ResponseEntityException ree) {
			return ree.getEntity();
		}
    }

	@Override
	public void verifyPermissions(Optional<OAuth2Request> request, User principal) throws AccessDeniedException {
		// The assignment is checked inside the principal's user context, so it tests that user
		// rather than the caller.
		try(PermissionService.UncheckedCloseable ctx = permissionService.userContext(principal)) {
			permissionService.assertAssignment(getCurrentNetworkClient());
		} 
	}

	/**
	 * Reads the session of the platform's current request rather than a passed-in one, and throws
	 * IllegalStateException when no client is stored.
	 */
	private NetworkClient getCurrentNetworkClient() {
		return NetworkClient.getOr(Request.get().getSession()).orElseThrow(() -> new IllegalStateException("NetworkClient is not known."));
	}

}
