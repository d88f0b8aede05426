/* Stand-in (web platform): a logged-in user's session. */
package com.elvevik.api.session;

import com.elvevik.api.user.User;

import java.util.Optional;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public abstract class Session {

	public static Session get() {
		return getOr().orElseThrow(() -> new UnauthorizedException());
	}

	/** The request's session: one the request carries (HTTP Basic, ad-hoc), else the logged-in HTTP session's. */
	public static Optional<Session> getOr() {
		var attributes = RequestContextHolder.getRequestAttributes();
		if (attributes == null)
			return Optional.empty();
		var session = attributes.getAttribute(Session.class.getName(), RequestAttributes.SCOPE_REQUEST);
		if (session == null)
			session = attributes.getAttribute(Session.class.getName(), RequestAttributes.SCOPE_SESSION);
		return Optional.ofNullable((Session) session);
	}

	public abstract User getUser();

	/** True while an administrator acts as another user. */
	public abstract boolean isImpersontating();

	public abstract <T> T getAttribute(Class<T> type);

	public abstract <T> void setAttribute(Class<T> type, T value);

	public abstract void removeAttribute(Class<?> type);
}
