/*
 * Stand-in (OAuth client library): the OAuth 2.0 device authorization grant (RFC 8628). Asks
 * <uri>/oauth2/device for a device and user code, hands them to the prompt, then polls
 * <uri>/oauth2/token until the user approves, and hands the bearer token on.
 */
package com.elvevik.oauth.client;

import java.io.IOException;
import java.util.function.Consumer;

import com.elvevik.oauth.client.OAuth2Objects.BearerToken;
import com.elvevik.oauth.client.OAuth2Objects.DeviceCode;
import com.elvevik.oauth.client.OAuth2Objects.NameValuePair;

public final class OAuthClient {

	public static final String DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";
	private static final String FORM = "application/x-www-form-urlencoded";

	@FunctionalInterface
	public interface TokenHandler {
		void token(DeviceCode code, BearerToken token, Http http) throws IOException, ResponseException;
	}

	public final static class Builder {
		private Http http;
		private String scope;
		private Consumer<DeviceCode> onPrompt = c -> {
		};
		private TokenHandler onToken;

		public Builder withHttp(Http http) {
			this.http = http;
			return this;
		}

		public Builder withScope(String scope) {
			this.scope = scope;
			return this;
		}

		public Builder onPrompt(Consumer<DeviceCode> onPrompt) {
			this.onPrompt = onPrompt;
			return this;
		}

		public Builder onToken(TokenHandler onToken) {
			this.onToken = onToken;
			return this;
		}

		public OAuthClient build() {
			if (http == null || onToken == null)
				throw new IllegalStateException("HTTP and a token handler are required.");
			return new OAuthClient(this);
		}
	}

	private final Builder bldr;

	private OAuthClient(Builder bldr) {
		this.bldr = bldr;
	}

	public void authorize() throws IOException, ResponseException {
		var http = bldr.http;
		var code = new DeviceCode(JsonUtil.parseJSON(http.post("/oauth2/device", new NameValuePair[0], FORM,
				Http.ofNameValuePairs(new NameValuePair("scope", bldr.scope)))));
		bldr.onPrompt.accept(code);

		var interval = Math.max(1, code.interval());
		var expires = System.currentTimeMillis() + code.expires_in() * 1000L;
		while (System.currentTimeMillis() < expires) {
			try {
				Thread.sleep(interval * 1000L);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted.", ie);
			}
			String reply;
			try {
				reply = http.post("/oauth2/token", new NameValuePair[0], FORM,
						Http.ofNameValuePairs(new NameValuePair("grant_type", DEVICE_GRANT),
								new NameValuePair("device_code", code.device_code())));
			} catch (ResponseException re) {
				var error = errorOf(re);
				if ("slow_down".equals(error))
					interval += 5;
				else if (!"authorization_pending".equals(error))
					throw re;
				continue;
			}
			bldr.onToken.token(code, new BearerToken(JsonUtil.parseJSON(reply)), http);
			return;
		}
		throw new IOException("The device code expired before it was approved.");
	}

	private static String errorOf(ResponseException re) {
		try {
			return JsonUtil.parseJSON(re.getBody()).getString("error", "");
		} catch (RuntimeException e) {
			return "";
		}
	}
}
