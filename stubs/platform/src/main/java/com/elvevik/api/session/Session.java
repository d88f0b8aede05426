/* Stand-in (web platform): a logged-in user's session. */
package com.elvevik.api.session;

import com.elvevik.api.user.User;

import java.util.Optional;

public abstract class Session {

	public static Session get() {
		return getOr().orElseThrow(() -> new UnauthorizedException());
	}

	public static Optional<Session> getOr() {
		throw new UnsupportedOperationException("No session: the platform start binds sessions.");
	}

	public abstract User getUser();

	/** True while an administrator acts as another user. */
	public abstract boolean isImpersontating();

	public abstract <T> T getAttribute(Class<T> type);

	public abstract <T> void setAttribute(Class<T> type, T value);

	public abstract void removeAttribute(Class<?> type);
}
