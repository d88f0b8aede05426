/* Stand-in (web platform): the OAuth 2.0 device authorization grant (RFC 8628) for the plug-ins' OAuth2Scope
 * extensions, kept in memory. POST /oauth2/device (form "scope") hands out a device code and a user code with
 * the verification URI as the scope decorates it; a logged-in user approves the user code on
 * /app/ui/oauth2-device (OAuth2DevicePage); POST /oauth2/token (the device-code grant) answers
 * "authorization_pending" until then, then a bearer token of the approving user for that scope. A handler marked
 * @OAuth2Requirement runs with a valid token of its scope bound to the request (OAuth2Token) and in the token
 * owner's context; authenticateRequest checks a token for a plug-in's own endpoint. */
package com.elvevik.platform;

import com.elvevik.api.auth.oauth2.OAuth2AuthorizationService;
import com.elvevik.api.auth.oauth2.OAuth2ErrorResponse;
import com.elvevik.api.auth.oauth2.OAuth2Request;
import com.elvevik.api.auth.oauth2.OAuth2Requirement;
import com.elvevik.api.auth.oauth2.OAuth2Response;
import com.elvevik.api.auth.oauth2.OAuth2Scope;
import com.elvevik.api.auth.oauth2.OAuth2Token;
import com.elvevik.api.auth.oauth2.OAuth2TokenService;
import com.elvevik.api.auth.oauth2.ResponseEntityException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.user.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Controller
public class OAuth2 implements OAuth2TokenService, HandlerInterceptor, WebMvcConfigurer {

	public static final String DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";

	/** Seconds a device code lives, seconds between polls, seconds a bearer token lives. */
	static final int EXPIRES_IN = 600, INTERVAL = 5, TOKEN_EXPIRES_IN = 3600;

	private static final Logger LOG = LoggerFactory.getLogger(OAuth2.class);
	private static final String CONTEXT = OAuth2.class.getName() + ".context";
	private static final String USER_CODE_LETTERS = "BCDFGHJKLMNPQRSTVWXZ";

	/** A device's request, pending until a user approves its user code. */
	public static final class DeviceRequest implements OAuth2Request {
		private final String deviceCode;
		private final String userCode;
		private final OAuth2Scope scope;
		private final long expires;
		private volatile User approvedBy;

		private DeviceRequest(String deviceCode, String userCode, OAuth2Scope scope) {
			this.deviceCode = deviceCode;
			this.userCode = userCode;
			this.scope = scope;
			this.expires = System.currentTimeMillis() + EXPIRES_IN * 1000L;
		}

		public OAuth2Scope getScope() {
			return scope;
		}
	}

	record Token(User owner, String scope, long expires) implements OAuth2Token {
		@Override
		public User getOwner() {
			return owner;
		}
	}

	record DeviceAuthorization(String device_code, String user_code, String verification_uri, String verification_uri_complete, int expires_in,
			int interval) {
	}

	record BearerToken(String access_token, String token_type, int expires_in) {
	}

	@Autowired
	private ApplicationContext context;

	@Autowired
	private PermissionService permissions;

	private final Map<String, DeviceRequest> requests = new ConcurrentHashMap<>();
	private final Map<String, Token> tokens = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	@PostMapping(value = "/oauth2/device", produces = "application/json")
	@ResponseBody
	public ResponseEntity<?> device(@RequestParam(required = false) String scope, HttpServletRequest request) {
		var found = context.getBeansOfType(OAuth2Scope.class).values().stream().filter(s -> s.getId().equals(scope)).findFirst();
		if (found.isEmpty())
			return error("invalid_scope", "There is no scope " + scope + ".");
		requests.values().removeIf(r -> r.expires < System.currentTimeMillis());
		var bytes = new byte[32];
		random.nextBytes(bytes);
		var code = new StringBuilder();
		for (var i = 0; i < 8; i++)
			code.append(i == 4 ? "-" : "").append(USER_CODE_LETTERS.charAt(random.nextInt(USER_CODE_LETTERS.length())));
		var pending = new DeviceRequest(HexFormat.of().formatHex(bytes), code.toString(), found.get());
		var uri = found.get().decorateVerificationUri(pending, OAuth2AuthorizationService.resolveUri(request, "/app/ui/oauth2-device"));
		requests.put(pending.deviceCode, pending);
		LOG.info("Device code for scope {}, user code {}", scope, pending.userCode);
		return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(new DeviceAuthorization(pending.deviceCode, pending.userCode, uri,
				uri + (uri.contains("?") ? "&" : "?") + "user_code=" + pending.userCode, EXPIRES_IN, INTERVAL));
	}

	@PostMapping(value = "/oauth2/token", produces = "application/json")
	@ResponseBody
	public ResponseEntity<?> token(@RequestParam(name = "grant_type", required = false) String grantType,
			@RequestParam(name = "device_code", required = false) String deviceCode) {
		if (!DEVICE_GRANT.equals(grantType))
			return error("unsupported_grant_type", "Only the device code grant is served.");
		var pending = deviceCode == null ? null : requests.get(deviceCode);
		if (pending == null)
			return error("invalid_grant", "The device code is unknown or used.");
		if (pending.expires < System.currentTimeMillis()) {
			requests.remove(deviceCode);
			return error("expired_token", "The device code has expired.");
		}
		if (pending.approvedBy == null)
			return error("authorization_pending", "The user code is not approved yet.");
		if (!requests.remove(deviceCode, pending))
			return error("invalid_grant", "The device code is unknown or used.");
		var bytes = new byte[32];
		random.nextBytes(bytes);
		var access = HexFormat.of().formatHex(bytes);
		tokens.put(access, new Token(pending.approvedBy, pending.scope.getId(), System.currentTimeMillis() + TOKEN_EXPIRES_IN * 1000L));
		LOG.info("Bearer token for scope {} issued to {}", pending.scope.getId(), pending.approvedBy.getUsername());
		return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(new BearerToken(access, "Bearer", TOKEN_EXPIRES_IN));
	}

	/** The request waiting for this user code (any case, dash optional), unless approved or expired. */
	public Optional<DeviceRequest> pending(String userCode) {
		var wanted = userCode == null ? "" : userCode.toUpperCase().replaceAll("[^A-Z]", "");
		return requests.values().stream().filter(r -> r.approvedBy == null && r.expires >= System.currentTimeMillis()
				&& r.userCode.replace("-", "").equals(wanted)).findFirst();
	}

	/** The user approves the request: the device's next poll gets a token of this user. */
	public void approve(DeviceRequest request, User user) {
		request.approvedBy = user;
		LOG.info("User code {} for scope {} approved by {}", request.userCode, request.scope.getId(), user.getUsername());
	}

	@Override
	public OAuth2Token authenticateRequest(HttpServletRequest request, HttpServletResponse response, String authorization, OAuth2Scope scope) {
		return valid(authorization, scope.getId()).orElseThrow(() -> {
			response.setHeader("WWW-Authenticate", "Bearer realm=\"platform\", error=\"invalid_token\"");
			return new ResponseEntityException(new ResponseEntity<>(
					new OAuth2ErrorResponse("invalid_token", "The bearer token is unknown, expired or not for scope " + scope.getId() + "."), HttpStatus.BAD_REQUEST));
		});
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(this);
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
		var requirement = handler instanceof HandlerMethod method ? method.getMethodAnnotation(OAuth2Requirement.class) : null;
		if (requirement == null)
			return true;
		var authorization = request.getHeader("Authorization");
		if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
			if (!requirement.required())
				return true;
			OAuth2Response.authenticateResponse(response, "platform");
			return false;
		}
		var token = valid(authorization, requirement.value());
		if (token.isEmpty()) {
			response.setHeader("WWW-Authenticate", "Bearer realm=\"platform\", error=\"invalid_token\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "The bearer token is unknown, expired or not for scope " + requirement.value() + ".");
			return false;
		}
		request.setAttribute(OAuth2Token.class.getName(), token.get());
		request.setAttribute(CONTEXT, permissions.userContext(token.get().getOwner()));
		return true;
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		if (request.getAttribute(CONTEXT) instanceof PermissionService.UncheckedCloseable userContext)
			userContext.close();
	}

	private Optional<Token> valid(String authorization, String scope) {
		if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7))
			return Optional.empty();
		tokens.values().removeIf(t -> t.expires < System.currentTimeMillis());
		return Optional.ofNullable(tokens.get(authorization.substring(7).trim())).filter(t -> t.scope.equals(scope));
	}

	private static ResponseEntity<?> error(String error, String description) {
		return ResponseEntity.badRequest().cacheControl(CacheControl.noStore()).body(new OAuth2ErrorResponse(error, description));
	}
}
