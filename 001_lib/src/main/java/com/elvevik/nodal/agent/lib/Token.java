/*
 * D-Bus struct carrying a token string, a session id and an expiry, marshalled in that position
 * order. The no-argument constructor yields empty strings and a zero expiry.
 */
package com.elvevik.nodal.agent.lib;

import org.freedesktop.dbus.Struct;
import org.freedesktop.dbus.annotations.Position;

public class Token extends Struct {

	@Position(0)
	private String token = "";
	@Position(1)
	private String session = "";
	@Position(2)
	private long expiry;

	public Token() {
		this("", "", 0);
	}

	public Token(String token, String session, long expiry) {
		this.token = token;
		this.expiry = expiry;
		this.session = session;
	}

	/**
	 * The id accessors read and write the token field.
	 */
	public String getId() {
		return token;
	}

	public void setId(String token) {
		this.token = token;
	}

	public long getExpiry() {
		return expiry;
	}

	public void setExpiry(long expiry) {
		this.expiry = expiry;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}
}
