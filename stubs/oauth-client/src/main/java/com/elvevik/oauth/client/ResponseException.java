/* Stand-in (OAuth client library): an HTTP reply whose status is not a success. */
package com.elvevik.oauth.client;

@SuppressWarnings("serial")
public class ResponseException extends Exception {

	private final String body;

	public ResponseException(int status, String body) {
		super("Server replied with status " + status + (body == null || body.isBlank() ? "." : ". " + body));
		this.body = body;
	}

	public String getBody() {
		return body;
	}
}
