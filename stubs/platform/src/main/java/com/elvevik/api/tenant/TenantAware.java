/* Stand-in (web platform): a bean that sets up each tenant. */
package com.elvevik.api.tenant;

public interface TenantAware {

	/** Runs for each tenant once the application has started, and for each new tenant. */
	default void initializeTenant(Tenant tenant, boolean newSchema) {
	}
}
