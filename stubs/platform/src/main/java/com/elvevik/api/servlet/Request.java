/* Stand-in (web platform): the request being served. */
package com.elvevik.api.servlet;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public final class Request {

	private Request() {
	}

	/** Throws IllegalStateException outside a request. */
	public static HttpServletRequest get() {
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
	}

	/** This server's host and port as the client addressed it ("host:port", or "host"). */
	public static String getThisHost(HttpServletRequest request) {
		var host = request.getHeader("Host");
		if (host != null && !host.isBlank())
			return host;
		return request.getServerName() + ":" + request.getServerPort();
	}
}
