/* Stand-in (OAuth client library): JSON parsing with jakarta.json. */
package com.elvevik.oauth.client;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;

public final class JsonUtil {

	private JsonUtil() {
	}

	public static JsonObject parseJSON(String json) {
		try (var rdr = Json.createReader(new StringReader(json))) {
			return rdr.readObject();
		}
	}
}
