/* Stand-in (web platform): logs users on. */
package com.elvevik.api.auth;

import com.elvevik.api.session.Session;
import com.elvevik.api.tenant.Tenant;

import java.util.Optional;

public interface AuthenticationService {

	/** The outcome of a log on; closing it ends an ad-hoc session. */
	interface Logon extends AutoCloseable {

		Optional<Session> session();
	}

	Logon logonUser(String username, String password, Tenant tenant, String remoteAddress, String userAgent) throws Exception;
}
