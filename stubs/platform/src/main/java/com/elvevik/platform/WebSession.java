/* Stand-in (web platform): a logged-in user's session, kept in the HTTP session (login page) or in the
 * request (HTTP Basic, ad-hoc log on). */
package com.elvevik.platform;

import com.elvevik.api.session.Session;
import com.elvevik.api.user.User;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebSession extends Session implements Serializable {

	private static final long serialVersionUID = 1L;

	private final User user;
	private final Map<String, Object> attributes = new ConcurrentHashMap<>();

	public WebSession(User user) {
		this.user = user;
	}

	@Override
	public User getUser() {
		return user;
	}

	@Override
	public boolean isImpersontating() {
		return false;
	}

	@Override
	public <T> T getAttribute(Class<T> type) {
		return type.cast(attributes.get(type.getName()));
	}

	@Override
	public <T> void setAttribute(Class<T> type, T value) {
		if (value == null)
			removeAttribute(type);
		else
			attributes.put(type.getName(), value);
	}

	@Override
	public void removeAttribute(Class<?> type) {
		attributes.remove(type.getName());
	}
}
