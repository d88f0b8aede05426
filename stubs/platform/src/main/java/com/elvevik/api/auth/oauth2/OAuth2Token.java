/* Stand-in (web platform): the bearer token of the current request. */
package com.elvevik.api.auth.oauth2;

import com.elvevik.api.user.User;

import java.util.Optional;

public interface OAuth2Token {

	User getOwner();

	static OAuth2Token get() {
		return getOr().orElseThrow(() -> new IllegalStateException("No bearer token."));
	}

	static Optional<OAuth2Token> getOr() {
		throw new UnsupportedOperationException("No request: the platform start binds bearer tokens.");
	}
}
