/*
 * Serves the HTTP endpoints through which VPN client devices get and manage their configuration,
 * and through which users start and stop networks. Device calls (/vpn-config, /vpn-deauthorize,
 * /vpn-agent) name a device by public key and must carry data signed with it, checked by
 * Keys.verifyBase64. /vpn-auth and /vpn-device pick a NetworkClient and store it in the HTTP
 * session before handing over to the OAuth2 device pages. startEmbeddedBrowser and getVpn log a
 * user in, acquire a device and return its generated configuration; getVpn and its helper
 * wireguardClient accept a token, an existing session or HTTP Basic credentials.
 */
package com.elvevik.plugins.nodal.vpnserver.controllers;

import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.oauth2.OAuth2Requirement;
import com.elvevik.api.auth.oauth2.OAuth2Response;
import com.elvevik.api.auth.oauth2.OAuth2Token;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.json.RequestStatus;
import com.elvevik.api.json.RequestStatusImpl;
import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.repository.NamedAssignableUUIDEntity;
import com.elvevik.api.session.Session;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.AuthenticationPage;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.Redirect;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.user.User;
import com.elvevik.nodal.core.lib.util.Keys;
import com.elvevik.plugins.nodal.vpnserver.AuthMethod;
import com.elvevik.plugins.nodal.vpnserver.ClientIdentifier;
import com.elvevik.plugins.nodal.vpnserver.Network;
import com.elvevik.plugins.nodal.vpnserver.NetworkClient;
import com.elvevik.plugins.nodal.vpnserver.NetworkClientService;
import com.elvevik.plugins.nodal.vpnserver.NetworkDevice;
import com.elvevik.plugins.nodal.vpnserver.NetworkDeviceService;
import com.elvevik.plugins.nodal.vpnserver.NetworkService;
import com.elvevik.plugins.nodal.vpnserver.NetworkStateService;
import com.elvevik.plugins.nodal.vpnserver.OperatingSystem;
import com.elvevik.plugins.nodal.vpnserver.VPNAuthenticationPolicy;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class VPNController extends AuthenticatedController {

	/**
	 * Becomes part of the message key "authentication.vpn" that stat reports.
	 */
	private static final String CLIENT_AUTHENTICATION_NAME = "vpn";

	/**
	 * Body of the /vpn-stat reply; capabilities is varargs, so callers may omit it and get an
	 * empty array.
	 */
	public record Stat(String version, int protocol, Map<String,String> messages, String... capabilities) {
		
	}
	
	static Logger LOG = LoggerFactory.getLogger(VPNController.class);

	@Autowired
	private NetworkDeviceService networkDeviceService;

	@Autowired
	private PageCache pageCache; 

	@Autowired
	private PermissionService permissionService;

    // private - Services
	@Autowired
	private NetworkClientService networkClientService;
	
	@Autowired
	private NetworkService networkService;
	
	@Autowired
	private NetworkStateService networkStateService;
	
	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private AuthenticationPolicyService policyService;
	
    // public - Endpoints
	@RequestMapping(value =  "/vpn-stat", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public Stat stat(HttpServletRequest request,
                     HttpServletResponse response) {
		// Reports the app.version system property or "Unknown", protocol 3, a single message
		// mapping "authentication.vpn" to "VPN", and no capabilities.
		return new Stat(System.getProperty("app.version", "Unknown"), 3, Map.of("authentication." + CLIENT_AUTHENTICATION_NAME, "VPN"));
	}	
	
	@RequestMapping(value =  "/vpn-config", method = RequestMethod.GET, produces = "text/plain")
	@ResponseBody
	public String configuration(HttpServletRequest request,
                                HttpServletResponse response,
                                @RequestParam String pubkey,
                                @RequestParam Optional<String> serial,
                                @RequestParam String data,
                                @RequestParam String sig) throws Exception {
		try {
			// An unknown key throws ObjectNotFoundException, which the catch below answers with
			// 410.
			NetworkDevice dev = networkDeviceService.getDeviceByPublicKey(pubkey);
			// The signature sig over data must verify against the public key stored for the
			// device; otherwise the reply is 401.
			if(Keys.verifyBase64(dev.getPublicKey(), data, sig)) {
				// A configuration is sent only when the caller's serial differs from the stored
				// one. A missing serial becomes null, so a device with a null serial and no serial
				// parameter counts as unchanged and gets 304.
				if(!Objects.equals(dev.getSerial(), serial.orElse(null))) {
					LOG.info("Delivering configuration for peer {}, because serial changed", pubkey);
					return networkDeviceService.generateConfiguration(dev, true);
				}
				else {
					response.sendError(304);
				}
			}
			else {
				response.sendError(401);
			}
		}
		catch(ObjectNotFoundException onfe) {
			response.sendError(410);
		}
		// Every error branch falls through to here, so the body after sendError is empty.
		return "";
	}
	
	@RequestMapping(value =  "/vpn-configs", method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	public List<String> configurations(HttpServletRequest request,
			HttpServletResponse response,
			Optional<OperatingSystem> os) throws Exception {
		// Lists client configuration names inside the system permission context;
		// try-with-resources closes that context once the list is built.
		try(var ctx = permissionService.systemContext()) {
			return StreamSupport
					.stream(networkClientService.allObjects().spliterator(), false)
					.map(NamedAssignableUUIDEntity::getName)
					.toList();
		}
	}	
	
	@RequestMapping(value =  "/vpn-deauthorize", method = RequestMethod.GET, produces = "text/plain")
	@ResponseBody
	public String deauthorize(HttpServletRequest request,
                              HttpServletResponse response,
                              @RequestParam Optional<String> pubkey,
                              @RequestParam Optional<String> uuid,
                              @RequestParam(required = false) String data,
                              @RequestParam(required = false) String sig, @RequestParam(required = false) boolean delete) throws Exception {
		try {
			// With a uuid, the caller is identified by the logged-in user rather than by a
			// signature.
			if(uuid.isPresent()) {
				NetworkDevice dev = networkDeviceService.getObjectByUUID(uuid.get());
				if(hasUserContext()) {
					// Only the user that owns the device may change it; anyone else gets 401.
					if(Objects.equals(dev.getUser(), getCurrentUser())) {
						if(dev.isAuthorized()) {
							// delete removes the device record; otherwise
							// networkService.deauthorize is applied and the record stays.
							if(delete) {
								networkDeviceService.deleteObject(dev);
							}
							else {
								networkService.deauthorize(dev);
							}	
						}
						else {
							// An already unauthorised device answers 304 and nothing changes.
							response.sendError(304);
						}
					}
					else {
						response.sendError(401);	
					}
				}
				else {
					response.sendError(401);	
				}
			}
			else {
				// Reached when uuid is absent; pubkey is then required, since get() on an empty
				// Optional throws NoSuchElementException.
				NetworkDevice dev = networkDeviceService.getDeviceByPublicKey(pubkey.get());
				if(Keys.verifyBase64(dev.getPublicKey(), data, sig)) {
					if(dev.isAuthorized()) {
						if(delete) {
							networkDeviceService.deleteObject(dev);
						}
						else {
							networkService.deauthorize(dev);
						}	
					}
					else {
						response.sendError(304);
					}
				}
				else {
					response.sendError(401);
				}
			}
		}
		catch(ObjectNotFoundException onfe) {
			// 410 covers both an unknown uuid and an unknown public key.
			response.sendError(410);
		}
		return "";
	}
	
	@RequestMapping(value = "/vpn-key-regen/{uuid}", method = RequestMethod.GET, produces = "text/plain")
	@ResponseBody
	public void vpnKeyRegen(HttpServletRequest request,
                            HttpServletResponse response, @PathVariable String uuid) throws Exception {
		// Replaces the network's key pair with a fresh one from Keys.genkey and saves it, then
		// queues a success message for the networks page.
		Network network = networkService.getObjectByUUID(uuid);
		Keys.KeyPair pair = Keys.genkey();
		network.setPrivateKey(pair.getBase64PrivateKey());
		network.setPublicKey(pair.getBase64PublicKey());
		networkService.saveOrUpdate(network);
		Feedback.success("networks", "success.keysRegenerated", network.getName());
		// Control returns to the browser through the thrown redirect, which is why the method is
		// void.
		throw new UriRedirect("/app/ui/search/networks");
	}
	
	@RequestMapping(value =  "/vpn-agent", method = RequestMethod.GET, produces = "text/plain")
	@ResponseBody
	public void agentPort(HttpServletRequest request,
                              HttpServletResponse response, String pubkey, int port, String data, String sig
	) throws Exception {
		try {
			// Same signed-request check as /vpn-config; on success the reported port is stored on
			// the device.
			NetworkDevice dev = networkDeviceService.getDeviceByPublicKey(pubkey);
			if(Keys.verifyBase64(dev.getPublicKey(), data, sig)) {
				LOG.info("Received agent port of {} for {}", port, pubkey);
				dev.setAgentPort(port);
				networkDeviceService.saveOrUpdate(dev);
			}
			else {
				response.sendError(401);
			}
		}
		catch(ObjectNotFoundException onfe) {
			response.sendError(410);
		}
	}
	
	@RequestMapping(value =  { "/vpn-auth", "/vpn-auth/{client}"}, method = RequestMethod.GET)
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public void auth(HttpServletRequest request,
                     HttpServletResponse response, @PathVariable Optional<String> client) throws Exception {
		NetworkClient nc;
		if(client.isPresent()) {
			// The client name is URL-decoded as UTF-8 before lookup; with no name the default
			// client is used.
			nc = networkClientService.getByName(URLDecoder.decode(client.get(), "UTF-8"));
		}
		else {
			nc = networkClientService.getDefaultClient();	
		}
		// The chosen client reaches later requests only through the session, so this must run
		// before the redirect.
		NetworkClient.set(request.getSession(), nc);
		// The original query string is passed on unchanged, e.g. "a=1" yields
		// "/app/ui/oauth2-device?a=1".
		if(request.getQueryString() == null)
			throw new UriRedirect("/app/ui/oauth2-device");
		else
			throw new UriRedirect("/app/ui/oauth2-device?" + request.getQueryString());		
	}	
	
	@RequestMapping(value =  { "/vpn-device", "/vpn-device/{client}"}, method = RequestMethod.POST)
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public void device(HttpServletRequest request, 
			HttpServletResponse response, @PathVariable Optional<String> client) throws Exception {	
		NetworkClient nc;
		if(client.isPresent()) {
			nc = networkClientService.getByName(URLDecoder.decode(client.get(), "UTF-8"));
		}
		else {
			nc = networkClientService.getDefaultClient();	
		}
		NetworkClient.set(request.getSession(), nc);
		// Forwards on the server side, so /oauth2/device sees the same request, body and session
		// holding the client chosen above.
		request.getRequestDispatcher("/oauth2/device").forward(request, response);
	}
	
	@RequestMapping(value =  { "/vpn", "/vpn/{client}" }, method = RequestMethod.POST, produces = "application/json")
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public List<AuthMethod> start(HttpServletRequest request, 
			HttpServletResponse response, @PathVariable Optional<String> client) throws Exception {		
		// Tells the client which authentication methods the named or default client configuration
		// allows.
		if(client.isPresent())
			return networkClientService.getByName(URLDecoder.decode(client.get(), "UTF-8")).getAuthMethods();
		else
			return networkClientService.getDefaultClient().getAuthMethods();
	}
	
	@RequestMapping(value =  { "/vpn", "/vpn/{client}" }, method = RequestMethod.GET, produces = "application/json")
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public List<AuthMethod> startEmbeddedBrowser(HttpServletRequest request,
                                                 HttpServletResponse response, @PathVariable Optional<String> client,
                                                 @RequestParam(required = true) OperatingSystem os,
                                                 @RequestParam(required = true) String name, @RequestParam(required = false) String mac,
                                                 @RequestParam(required = true) String pubkey, @RequestParam(required = true) String instance) throws Exception {
		
		// Marks the session so authentication pages render undecorated for an embedded browser.
		AuthenticationPage.setUndecorated(request.getSession());
		
		// Applies the default VPNAuthenticationPolicy login check before any user is read;
		// getCurrentUser below runs only after it returns.
		AuthenticatedPage.redirectIfLoginNeeded(pageCache, authenticationService,
				policyService.getDefaultPolicy(VPNAuthenticationPolicy.class), request);

		User usr = getCurrentUser();
		try(var ctx = permissionService.userContext(usr)) {
			// A lambda may not throw checked exceptions, so the decode failure is wrapped in
			// UncheckedIOException.
			var nc = client.map(cn -> {
				try {
					return networkClientService.getByName(URLDecoder.decode(cn, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new UncheckedIOException(e);
				}
			}).orElseGet(() -> {
				// Without a named client, the first configuration that allows EMBEDDED_BROWSER and
				// passes assertAssignmentAndEnabled is used; an IllegalArgumentException from that
				// check just skips the candidate.
				for(NetworkClient clientConfig : networkClientService.allObjects()) {
					if(clientConfig.getAuthMethods().contains(AuthMethod.EMBEDDED_BROWSER)) {
						try {
							networkDeviceService.assertAssignmentAndEnabled(clientConfig);
							return clientConfig;
						} catch(IllegalArgumentException iae) { }
					}
				}
				// Falls back to the default client only if it allows embedded browsing; otherwise
				// the IllegalStateException is caught below and becomes a /vpn-error redirect.
				NetworkClient defaultClientConfig = networkClientService.getDefaultClient();
				if(defaultClientConfig.getAuthMethods().contains(AuthMethod.EMBEDDED_BROWSER)) {
					return defaultClientConfig;
				}
				throw new IllegalStateException("No client configurations that support embedded authentication.");
			});

			// Needed for the named-client path, which the search above does not filter.
			if(!nc.getAuthMethods().contains(AuthMethod.EMBEDDED_BROWSER)) {
				throw new IllegalArgumentException(MessageFormat.format("The client type ''{0}'' may not use embedded browser authentication.", nc.getName()));
			}

			LOG.info("Acquiring device {} for {} using client {} on {} [{}]", pubkey, instance, nc.getName(), nc.getNetwork().getName(), nc.getNetwork().getIface());
			// No private key is passed here, unlike wireguardClient, which passes one when it
			// generates the pair itself.
			NetworkDevice device = networkDeviceService.aquireDevice(new ClientIdentifier(nc,
							os, name, pubkey, instance, mac), usr, Optional.empty());			
			var cfg = networkDeviceService.generateConfiguration(device, true);	
			
			// The result travels in the redirect path: the URL-encoded username, then the
			// configuration as Base64 of its UTF-8 bytes. A username "a b" becomes "a+b".
			throw new UriRedirect("/vpn-payload/" + URLEncoder.encode(usr.getUsername(), "UTF-8") + "/" + Base64.getEncoder().encodeToString(cfg.getBytes("UTF-8")));
			
		}
		catch(Redirect redir) {
			// Redirects, including the success redirect above, must pass through untouched instead
			// of being turned into an error redirect.
			throw redir;
		}
		catch(Exception e) {
			LOG.error("Failed to acquire VPN configuration.", e);
			// The error text is the exception message, or the class name when the message is null,
			// Base64-encoded into the path.
			throw new UriRedirect("/vpn-error/" + Base64.getEncoder().encodeToString((e.getMessage() == null ? e.getClass().getName() : e.getMessage()).getBytes("UTF-8")));
		}
		finally {
			LOG.info("Logging off");
			// Runs on every outcome, including thrown redirects, so the login lasts for this
			// exchange only.
			request.getSession().invalidate();	
		}
		
	}
	
	@RequestMapping(value = { "/vpn-payload/**", "/vpn-error/**" }, method = RequestMethod.GET, produces = "text/plain")
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public String dummy(HttpServletRequest request, 
			HttpServletResponse response) {
		// Target of the /vpn-payload and /vpn-error redirects; the data sits in the path, so the
		// body is fixed.
		return "....";
	}
	
	@RequestMapping(value = "/get-vpn/{client}/{filename}", method = RequestMethod.GET, produces = "text/plain")
	@ResponseBody
	@ResponseStatus(code = HttpStatus.OK)
	@OAuth2Requirement(value = "getVpn", required = false)
	public HttpEntity<String> getVpn(HttpServletRequest request, 
			HttpServletResponse response,
			@PathVariable String client,
			@PathVariable(required = false) String filename,
			@RequestParam(required = false)  OperatingSystem os,
			@RequestParam(required = false)  String mac,
			@RequestParam(required = false)  String name,
			@RequestParam(required = false)  String pubkey) throws Exception {		
		
		// An OAuth2 token, when present, takes precedence over sessions and Basic credentials.
		var tkn = OAuth2Token.getOr();
		var nc = networkClientService.getByName(URLDecoder.decode(client, "UTF-8"));
		
		
		// If we have a device or auth token, configure that now
		if(tkn.isPresent()) {
			// Token path uses the current user and records DEVICE_TOKEN as the method.
			return wireguardClient(request, response, nc, os, name, pubkey, getCurrentUser(), mac, AuthMethod.DEVICE_TOKEN);
		}
		
		// Otherwise either use current session (if one) or start a new one
		try {
			// A missing session is thrown as UnauthorizedException so it follows the same fallback
			// as a failed session lookup.
			if(!Session.getOr().isPresent())
				throw new UnauthorizedException();
			try(var ctx = permissionService.userContext(Session.get().getUser())) {			
				return wireguardClient(request, response, nc, os, name, pubkey, Session.get().getUser(), mac, AuthMethod.HTTP_BASIC);
			}
		} catch (UnauthorizedException ue) {
			// Basic credentials are tried only if the client allows HTTP_BASIC; a request without
			// them gets a 401 challenge.
			if(nc.getAuthMethods().contains(AuthMethod.HTTP_BASIC)) {
				String auth = request.getHeader("Authorization");
				if(auth == null) {
					response.setHeader("WWW-Authenticate", "Basic realm=\"LBVPN\"");
					response.sendError(401);
					return null;
				}
				else if(auth.startsWith("Basic ")) {
					// Skips the six characters of "Basic " and decodes the rest. Splitting at the
					// first colon turns "user:pa:ss" into username "user" and password "pa:ss".
					String creds = new String(Base64.getDecoder().decode(auth.substring(6)), "UTF-8");
					int idx = creds.indexOf(':');
					String username = creds.substring(0, idx);
					String password = creds.substring(idx + 1);
					// The logon result is closed by try-with-resources once the configuration has
					// been produced.
					try (var result = authenticationService.logonUser(username, 
							password, getCurrentTenant(), request.getRemoteAddr(), request.getHeader("User-Agent"))) {
						var session = result.session().get();
						try(var ctx = permissionService.userContext(session.getUser())) {			
							return wireguardClient(request, response, nc, os, name, pubkey, session.getUser(), mac, AuthMethod.HTTP_BASIC);
						}
					} catch (Exception e) {
						LOG.error("Failed ad-hoc wireguard session.", e);
						// Any logon or configuration failure answers 403 with the exception
						// message.
						response.sendError(403, e.getMessage());
						return null;
					}
				}
				else {
					// Authorization schemes other than Basic are refused.
					throw new UnsupportedOperationException();
				}
			}
			else if(nc.getAuthMethods().contains(AuthMethod.DEVICE_TOKEN)) {
				// For clients limited to device tokens, the response asks for OAuth2
				// authentication instead.
				OAuth2Response.authenticateResponse(response, "JAD");
				return null;
			}
			throw new IllegalStateException("No possible authentication methods.");
		}
	}
	
	@RequestMapping(value = "/app/api/vpn/{iface}/up", method = RequestMethod.POST)
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@AuthenticatedContext(user = true)
	public RequestStatus enableNet(HttpServletRequest request, 
			HttpServletResponse response, @PathVariable String iface) throws Exception {		

		// Enabling is persisted before start, and each step is skipped if already done, so
		// repeated calls are harmless.
		Network nif = networkService.getByName(iface);
		if(!nif.isEnabled()) {
			nif.setEnabled(true);
			networkService.saveOrUpdate(nif);
		}
		
		if(!networkStateService.isActive(nif)) {
			networkService.startNetwork(nif);			
		}
		
		Feedback.success("networks", "success.networkStarted", iface);
		return new RequestStatusImpl();
		
	}
	
	@RequestMapping(value = "/app/api/vpn/{iface}/down", method = RequestMethod.POST)
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@AuthenticatedContext(user = true)
	public RequestStatus disableNet(HttpServletRequest request, 
			HttpServletResponse response, @PathVariable String iface) throws Exception {		
		
		Network nif = networkService.getByName(iface);
		// Stops first, then clears the enabled flag; the success message appears only when a
		// running network was stopped.
		if(networkStateService.isActive(nif)) {
			networkService.stopNetwork(nif);
			Feedback.success("networks", "success.networkStopped", iface);	
		}
		
		if(nif.isEnabled()) {
			nif.setEnabled(false);
			networkService.saveOrUpdate(nif);	
		}
		
		return new RequestStatusImpl();
	}

	private HttpEntity<String> wireguardClient(HttpServletRequest request,
                                               HttpServletResponse response,
                                               NetworkClient nc, OperatingSystem os, String name, String pubkey,
                                               User user, String localMacAddress, AuthMethod authMethod) throws UnsupportedEncodingException, InterruptedException, ExecutionException, TimeoutException {
		// Only clients whose resource key is "wireguardClient" are served; a null authMethod is
		// reported as PREEXISTING_SESSION.
		if(!nc.getResourceKey().equals("wireguardClient")) {
			throw new UnsupportedOperationException(nc.getName() + " clients are not currently supported by " 
							+ (authMethod == null ? "PREEXISTING_SESSION" : authMethod) + " authentication.");
		}
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.TEXT_PLAIN);
		// The download filename comes from the client, the user and the current tenant.
		response.setHeader("Content-Disposition", "attachment; filename=" +  nc.calcFilename(user, getCurrentTenant()));
		// With no public key, the first existing device of this user and client is reused and no
		// new device is acquired.
		if(StringUtils.isBlank(pubkey)) {		
			// Without a public key, send back the configuration of an existing
			// device for this user and client, if there is one.
			Iterator<NetworkDevice> it = networkDeviceService.listDevicesForUserAndClient(user, nc).iterator();
			if(it.hasNext()) {
				NetworkDevice existing = it.next();
				String content = networkDeviceService.generateConfiguration(existing, false);
				return new HttpEntity<>(content, headers); 	
			}
		}
		
		String prikey = null;
		// Still blank here means no device existed, so a fresh pair is generated and its private
		// key handed to aquireDevice.
		if(StringUtils.isBlank(pubkey)) {
			Keys.KeyPair pair = Keys.genkey();
			prikey = pair.getBase64PrivateKey();
			pubkey = pair.getBase64PublicKey();
		}
		// Defaults for omitted parameters: name "Basic WireGuard", operating system WINDOWS.
		if(name == null) {
			name = "Basic WireGuard";
		}
		
		if(os == null) {
			os = OperatingSystem.WINDOWS;
		}
		LOG.info("Acquiring device for {} using client {}", pubkey, nc.getName());
		// Each call builds a new random instance identifier for the ClientIdentifier.
		NetworkDevice device = networkDeviceService.aquireDevice(
				new ClientIdentifier(nc,
						os, name, pubkey, UUID.randomUUID().toString(), localMacAddress), user, Optional.ofNullable(prikey));		
		var cfg = networkDeviceService.generateConfiguration(device, false);
		return new HttpEntity<>(cfg, headers);
	}
	
}
