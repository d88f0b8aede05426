/*
 * Defines a WireGuard network client whose fields are exposed through the template annotations,
 * and which builds a per-user download location for a config file. calcURL asks calcFilename for
 * the expanded file-name pattern and places it under /get-vpn/ after the encoded client name. Both
 * use sanitise to URL-encode every substituted value. The basic-auth flag alone decides which
 * single auth method is reported.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.user.User;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

@ObjectDefinition(resourceKey = WireGuardNetworkClient.RESOURCE_KEY, bundle = "networkClients")
@ObjectViewDefinition(value = WireGuardNetworkClient.RESOURCE_KEY, weight = 0)
public final class WireGuardNetworkClient extends NetworkClient {

	private static final long serialVersionUID = 5905082597228362004L;

	public final static String RESOURCE_KEY = "wireguardClient";
	public final static String WIREGUARD_VIEW = "wireguardView";
	
	/**
	 * Read-only in the form, with the same default as the initializer, so new objects and rendered
	 * forms start with the same pattern.
	 */
	@ObjectField(type = FieldType.TEXT, readOnly = true, defaultValue = "%u.wg.conf", view = WIREGUARD_VIEW)
	private String filenamePattern = "%u.wg.conf";
	
	@ObjectField(type = FieldType.BOOL, view = VIEW_ADVANCED, renderer = FieldRenderer.CHECKBOX)
	private boolean allowHTTPBasicAuthentication;
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	@Override
	public Longevity getLongevity() {
		return Longevity.EPHEMERAL;
	}

	@Override
	public List<AuthMethod> getAuthMethods() {
		// Exactly one method is ever returned, so enabling HTTP Basic replaces device tokens
		// rather than adding to them.
		if(allowHTTPBasicAuthentication) {
			return Arrays.asList(AuthMethod.HTTP_BASIC);
		} else {
			return Arrays.asList(AuthMethod.DEVICE_TOKEN);
		}
	}

	public boolean isAllowHTTPBasicAuthentication() {
		return allowHTTPBasicAuthentication;
	}
	
	public void setAllowHTTPBasicAuthentication(boolean allowHTTPBasicAuthentication) {
		this.allowHTTPBasicAuthentication = allowHTTPBasicAuthentication;
	}

	public String getFilenamePattern() {
		return filenamePattern;
	}

	public void setFilenamePattern(String filenamePattern) {
		this.filenamePattern = filenamePattern;
	}

	@Override
	public URL calcURL(User user, Tenant tenant, HttpServletRequest req, boolean useRequestServer) {
		try {
			String fp = calcFilename(user, tenant);
			if(useRequestServer) {
				// The path starts with a slash, so resolving it against the request URL keeps that
				// URL's scheme, host and port but replaces its whole path and query.
				return new URL(new URL(req.getRequestURL().toString()),
						String.format("/get-vpn/%s/%s", sanitise(getName()), fp));
			} else {
				// A server port below 1 falls back to 443; otherwise the request's port is reused
				// with the tenant's domain, and the scheme is always https.
				return new URL(new URL("https://" + tenant.getDomain() + ":" + ( req.getServerPort() < 1 ? "443" : req.getServerPort() )),
						String.format("/get-vpn/%s/%s", sanitise(getName()), fp));
			}
		} catch (IOException e) {
			// MalformedURLException is an IOException, so a malformed domain or port surfaces here
			// as an unchecked exception.
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public String calcFilename(User user, Tenant tenant) {
		// Tokens are case-sensitive, so %u and %U never clash. Each value is URL-encoded before it
		// is substituted, e.g. username "Admin" with the default pattern gives "admin.wg.conf".
		// %C goes first: encoded values hold upper-case hex such as "%C3", which it would match.
		return getFilenamePattern() // %c = client, %t = tenant, %n = username, %U = Uppercase username
				.replace("%C", sanitise(getName()))
				.replace("%n", sanitise(user.getUsername().toLowerCase()))
				.replace("%u", sanitise(user.getUsername().toLowerCase()))
				.replace("%U", sanitise(user.getUsername()))
				.replace("%t", sanitise(tenant.getName().toLowerCase()))
				.replace("%T", sanitise(tenant.getName()))
				.replace("%c", sanitise(getName().toLowerCase()));
	}
	
	private String sanitise(String txt) {
		try {
			// Form encoding: a space becomes "+" and reserved characters become %XX, so "a b/c"
			// gives "a+b%2Fc".
			return URLEncoder.encode(txt, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public NetworkDeviceType getType() {
		return NetworkDeviceType.WireGuard;
	}

}
