/* Stand-in (web platform): an OAuth 2.0 scope a plug-in offers. */
package com.elvevik.api.auth.oauth2;

import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.user.User;

import java.util.Optional;

import org.pf4j.ExtensionPoint;

public interface OAuth2Scope extends ExtensionPoint {

	String getId();

	String getBundle();

	default Strictness getStrictness() {
		return Strictness.STRICT;
	}

	/** The verification URI shown to the user; unchanged unless the scope has its own page. */
	default String decorateVerificationUri(OAuth2Request request, String uri) {
		return uri;
	}

	/** Throws when the principal may not approve this scope. */
	default void verifyPermissions(Optional<OAuth2Request> request, User principal) throws AccessDeniedException {
	}

	/** Runs once the user has approved a request; may throw a redirect. */
	default void onApproved(OAuth2Request request) {
	}
}
