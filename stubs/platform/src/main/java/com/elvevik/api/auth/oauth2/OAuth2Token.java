/* Stand-in (web platform): the bearer token of the current request. */
package com.elvevik.api.auth.oauth2;

import com.elvevik.api.user.User;

import java.util.Optional;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public interface OAuth2Token {

	User getOwner();

	static OAuth2Token get() {
		return getOr().orElseThrow(() -> new IllegalStateException("No bearer token."));
	}

	/** The token the platform bound to the request being served (under this type's name), if any. */
	static Optional<OAuth2Token> getOr() {
		var attributes = RequestContextHolder.getRequestAttributes();
		return Optional.ofNullable(attributes == null ? null
				: (OAuth2Token) attributes.getAttribute(OAuth2Token.class.getName(), RequestAttributes.SCOPE_REQUEST));
	}
}
