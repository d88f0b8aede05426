/* Stand-in (web platform): the request being served. */
package com.elvevik.api.servlet;

import jakarta.servlet.http.HttpServletRequest;

public final class Request {

	private Request() {
	}

	public static HttpServletRequest get() {
		throw new UnsupportedOperationException("No request: the platform start binds requests.");
	}

	/** This server's host and port as the client addressed it ("host:port", or "host"). */
	public static String getThisHost(HttpServletRequest request) {
		var host = request.getHeader("Host");
		if (host != null && !host.isBlank())
			return host;
		return request.getServerName() + ":" + request.getServerPort();
	}
}
