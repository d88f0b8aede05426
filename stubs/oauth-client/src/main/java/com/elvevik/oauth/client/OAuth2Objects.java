/* Stand-in (OAuth client library): the messages of the device authorization grant (RFC 8628). */
package com.elvevik.oauth.client;

import jakarta.json.JsonObject;

public final class OAuth2Objects {

	private OAuth2Objects() {
	}

	public record NameValuePair(String name, String value) {
	}

	public record DeviceCode(String device_code, String user_code, String verification_uri,
			String verification_uri_complete, int expires_in, int interval) {

		public DeviceCode(JsonObject json) {
			this(json.getString("device_code"), json.getString("user_code"), json.getString("verification_uri"),
					json.getString("verification_uri_complete", null), json.getInt("expires_in", 600),
					json.getInt("interval", 5));
		}
	}

	public record BearerToken(String access_token, String token_type, int expires_in) {

		public BearerToken(JsonObject json) {
			this(json.getString("access_token"), json.getString("token_type", "Bearer"), json.getInt("expires_in", 0));
		}
	}
}
