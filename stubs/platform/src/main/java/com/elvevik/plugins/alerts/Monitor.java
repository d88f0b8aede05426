/* Stand-in (platform's alerts plug-in): a check that may raise an alert. */
package com.elvevik.plugins.alerts;

import java.util.Optional;

public interface Monitor {

	enum Scope {
		/** Asked for the current tenant. */
		TENANT,
		/** Asked for each user. */
		USER
	}

	default Scope scope() {
		return Scope.TENANT;
	}

	Optional<Alert> query();
}
