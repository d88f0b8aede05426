/*
 * Stand-in (OAuth client library): small HTTP helper over java.net.http. Paths are resolved
 * against the base URI; a full http(s) URL is used as it is. A reply outside 2xx throws
 * ResponseException.
 */
package com.elvevik.oauth.client;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.elvevik.oauth.client.OAuth2Objects.NameValuePair;

public final class Http {

	public final static class Builder {
		private String uri;
		private Supplier<HttpClient> client = HttpClient::newHttpClient;

		public Builder withUri(String uri) {
			this.uri = uri;
			return this;
		}

		public Builder withClient(Supplier<HttpClient> client) {
			this.client = client;
			return this;
		}

		public Builder withDefaultClient(CertManager certManager) {
			return withClient(() -> HttpClient.newBuilder().sslContext(certManager.getSSLContext())
					.sslParameters(certManager.getSSLParameters()).followRedirects(HttpClient.Redirect.NORMAL)
					.build());
		}

		public Http build() {
			return new Http(this);
		}
	}

	private final String uri;
	private final Supplier<HttpClient> client;

	private Http(Builder bldr) {
		var u = bldr.uri == null ? "" : bldr.uri;
		while (u.endsWith("/"))
			u = u.substring(0, u.length() - 1);
		uri = u;
		client = bldr.client;
	}

	/** Form encodes the pairs, e.g. "a=1&b=x+y". */
	public static String ofNameValuePairs(NameValuePair... pairs) {
		return Arrays.stream(pairs).map(p -> URLEncoder.encode(p.name(), StandardCharsets.UTF_8) + "="
				+ URLEncoder.encode(p.value(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
	}

	public String get(String path) throws IOException, ResponseException {
		return send(request(path).GET());
	}

	public String post(String path, NameValuePair[] headers, String contentType, String body)
			throws IOException, ResponseException {
		var req = request(path).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
		for (var h : headers)
			req.header(h.name(), h.value());
		return send(req);
	}

	private HttpRequest.Builder request(String path) {
		var full = path.startsWith("http:") || path.startsWith("https:") ? path
				: uri + (path.startsWith("/") ? path : "/" + path);
		return HttpRequest.newBuilder(URI.create(full)).header("Accept", "application/json");
	}

	private String send(HttpRequest.Builder req) throws IOException, ResponseException {
		try {
			var rsp = client.get().send(req.build(), HttpResponse.BodyHandlers.ofString());
			if (rsp.statusCode() / 100 != 2)
				throw new ResponseException(rsp.statusCode(), rsp.body());
			return rsp.body();
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted.", ie);
		}
	}
}
