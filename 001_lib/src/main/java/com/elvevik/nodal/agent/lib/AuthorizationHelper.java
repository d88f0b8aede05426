/*
 * Registers an agent with a tenant service through an OAuth device-code flow and writes the
 * outcome into the INI configuration. A Builder gathers the collaborators, and
 * authorizeAndRegister builds an HTTP client and runs authorization. When a token arrives, the
 * private register callback generates an SSH key pair, posts the public key to the tenant, and
 * stores the returned username, tenant, URL, private key and name in the cloud and agent sections.
 * Static helpers normalise a tenant URL and check agent names.
 */
package com.elvevik.nodal.agent.lib;

import com.elvevik.oauth.client.CertManager;
import com.elvevik.oauth.client.Http;
import com.elvevik.oauth.client.JsonUtil;
import com.elvevik.oauth.client.OAuth2Objects;
import com.elvevik.oauth.client.OAuthClient;
import com.elvevik.oauth.client.ResponseException;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshException;
import com.sshtools.jini.INI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

public class AuthorizationHelper {

	/**
	 * Message texts for progress reports and errors are looked up in a bundle named after this
	 * class.
	 */
	public static final ResourceBundle BUNDLE = ResourceBundle.getBundle(AuthorizationHelper.class.getName());

	/**
	 * Every setter returns the builder for chaining. Reporter, name and tenant URL may be left
	 * unset, while build fails without a cert manager, prompt and configuration.
	 */
	public final static class Builder {
		private Optional<Reporter> reporter = Optional.empty();
		private Optional<CertManager> certManager = Optional.empty();
		private Optional<INI> configuration = Optional.empty();
		private Optional<Consumer<OAuth2Objects.DeviceCode>> onPrompt = Optional.empty();
		private Optional<String> name = Optional.empty();
		private Optional<String> tenantUrl = Optional.empty();
		private long saslUid;
		private boolean force;

		public Builder onPrompt(Consumer<OAuth2Objects.DeviceCode> onPrompt) {
			this.onPrompt = Optional.of(onPrompt);
			return this;
		}

		public Builder withConfiguration(INI configuration) {
			this.configuration = Optional.of(configuration);
			return this;
		}

		public Builder withReporter(Reporter reporter) {
			this.reporter = Optional.of(reporter);
			return this;
		}

		public Builder withCertManager(CertManager certManager) {
			this.certManager = Optional.of(certManager);
			return this;
		}

		public Builder withForce() {
			return withForce(true);
		}

		public Builder withForce(boolean force) {
			this.force = force;
			return this;
		}

		public Builder withName(String name) {
			this.name = Optional.of(name);
			return this;
		}

		public Builder withTenantUrl(String tenantUrl) {
			this.tenantUrl = Optional.of(tenantUrl);
			return this;
		}

		public Builder withSaslUid(long saslUid) {
			this.saslUid = saslUid;
			return this;
		}

		public AuthorizationHelper build() {
			return new AuthorizationHelper(this);
		}
	}

	/**
	 * Receives progress messages; this class only ever passes a single string that is already
	 * formatted.
	 */
	public static interface Reporter {
		public void message(String message, Object... args);
	}

	private final long saslUid;
	private final boolean force;
	private final Optional<Reporter> reporter;
	private final CertManager certManager;
	private final INI configuration;
	private final Consumer<OAuth2Objects.DeviceCode> onPrompt;
	private final Optional<String> name;
	private final String tenantUrl;
	private final static String EXCHANGE_VPN_KEYS = "exchangeVPNKeys";

	/**
	 * Throws IllegalStateException for each missing required part. The tenant URL falls back to
	 * the cloud section's url key, and construction also fails if neither is set.
	 */
	private AuthorizationHelper(Builder bldr) {
		saslUid = bldr.saslUid;
		force = bldr.force;
		name = bldr.name;
		reporter = bldr.reporter;
		certManager = bldr.certManager.orElseThrow(() -> new IllegalStateException("Cert manager is required."));
		onPrompt = bldr.onPrompt.orElseThrow(() -> new IllegalStateException("Prompt is required."));
		configuration = bldr.configuration.orElseThrow(() -> new IllegalStateException("Configuration is required."));
		tenantUrl = bldr.tenantUrl.or(() -> configuration.section("cloud").getOr("url"))
				.orElseThrow(() -> new IllegalStateException("Tenant URL is required."));
	}

	/**
	 * The only scope requested is the EXCHANGE_VPN_KEYS constant. register is passed as the token
	 * callback, so registration happens only once a token has been obtained.
	 */
	public void authorizeAndRegister() throws IOException, ResponseException {

		reporter.ifPresent(r -> r.message(MessageFormat.format(BUNDLE.getString("authorizingAgent"), tenantUrl)));

		var http = new Http.Builder().withUri(tenantUrl).withDefaultClient(certManager).build();
		new OAuthClient.Builder().withHttp(http).withScope(EXCHANGE_VPN_KEYS).onPrompt(onPrompt).onToken(this::register)
				.build().authorize();
	}

	/**
	 * Invoked with the token and the HTTP client from the authorization. The name is validated
	 * first, so a bad name aborts before any keys are made.
	 */
	private void register(OAuth2Objects.DeviceCode code, OAuth2Objects.BearerToken token, Http http) throws IOException, ResponseException {
		var cloudConfig = configuration.section("cloud");
		var agentConfig = configuration.section("agent");
		name.ifPresent(AuthorizationHelper::validateAgentName);

		/* Do not let an agent register if it already is unless forced */
		var agentPrivateKey = agentConfig.get("private-key", "");
		if (!agentPrivateKey.equals("") && !force)
			throw new IllegalStateException(BUNDLE.getString("alreadyAuthorized"));

		try {
			reporter.ifPresent(r -> r.message(BUNDLE.getString("generatingKeys")));
			// A new RSA pair is generated on every registration, so a forced run replaces the
			// stored private key.
			var pair = SshKeyPairGenerator.generateKeyPair("ssh-rsa", 3192);
			agentPrivateKey = SshKeyUtils.getFormattedKey(pair, "");
			var pubkey = SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey());

			reporter.ifPresent(r -> r.message(MessageFormat.format(BUNDLE.getString("registeringAgent"), tenantUrl)));
			// The bearer token goes into an Authorization header built from its type and value.
			// The form body sends the force flag, the public key, the SASL uid and the name, which
			// falls back to the configured agent name and generates and stores one if that is
			// empty. The JSON reply is wrapped in a ConfigurationPayload.
			var configPayload = new ConfigurationPayload(JsonUtil.parseJSON(http.post("/nodal-agent/exchange-keys",
					new OAuth2Objects.NameValuePair[] { new OAuth2Objects.NameValuePair("Authorization", token.token_type() + " " + token.access_token()) },
					"application/x-www-form-urlencoded",
					Http.ofNameValuePairs(new OAuth2Objects.NameValuePair("force", String.valueOf(force)),
							new OAuth2Objects.NameValuePair("pubkey", pubkey), new OAuth2Objects.NameValuePair("saslUid", String.valueOf(saslUid)),
							new OAuth2Objects.NameValuePair("name", name.orElseGet(() -> Configuration.name(configuration.section("agent"))))))));
			

			// The configuration is written only after the post has returned, so a failed request
			// leaves the previous settings as they were.
			cloudConfig.put("username", configPayload.username());
			cloudConfig.put("tenant", configPayload.tenant());
			cloudConfig.put("url", tenantUrl);
			agentConfig.put("private-key", agentPrivateKey);
			// A name returned by the server, when present, overrides the local one.
			if (configPayload.agentName() != null)
				agentConfig.put("name", configPayload.agentName());

			reporter.ifPresent(r -> r.message(BUNDLE.getString("registrationComplete")));

		} catch (SshException sshe) {
			// SSH key errors are rethrown as IOException to fit the declared exceptions.
			throw new IOException(sshe);
		}

	}

	public static String formatTenantUrl(INI.Section cloudConfig, String tenantOrUrl) {
		if (tenantOrUrl.startsWith("http:") || tenantOrUrl.startsWith("https:")) {
			return tenantOrUrl;
		} else if (tenantOrUrl.contains(".")) {
			return "https://" + tenantOrUrl;
		} else {
			try {
				var ccUrl = URI.create(cloudConfig.get("root-url")).toURL();
				var urlStr = ccUrl.getProtocol() + "://" + tenantOrUrl + "." + ccUrl.getHost();
				// The port is appended only when it is explicit and not the scheme's default, so
				// port 443 on https or 80 on http is dropped.
				if (ccUrl.getProtocol().equals("https") && ccUrl.getPort() != -1 && ccUrl.getPort() != 443)
					urlStr += ":" + ccUrl.getPort();
				else if (ccUrl.getProtocol().equals("http") && ccUrl.getPort() != -1 && ccUrl.getPort() != 80)
					urlStr += ":" + ccUrl.getPort();
				urlStr += ccUrl.getPath();
				return urlStr;
			} catch (MalformedURLException murle) {
				throw new IllegalArgumentException(murle);
			}
		}
	}

	/**
	 * Accepts one or more ASCII letters, digits, hyphens or underscores. An empty name, or one
	 * containing spaces or dots, is rejected with the bundle's badName text.
	 */
	public static void validateAgentName(String newName) {
		if (!newName.matches("[A-Za-z0-9\\-_]+"))
			throw new IllegalArgumentException(BUNDLE.getString("badName"));
	}
}
