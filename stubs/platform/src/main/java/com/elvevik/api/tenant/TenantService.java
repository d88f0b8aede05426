/* Stand-in (web platform): the tenants and the current tenant of the running thread. */
package com.elvevik.api.tenant;

import java.util.function.Supplier;
import java.util.stream.Stream;

public interface TenantService {

	/** A switch of the current tenant that is undone when closed. */
	interface TenantContext extends AutoCloseable {
		@Override
		void close();
	}

	Iterable<Tenant> allObjects();

	Stream<Tenant> streamAll();

	Tenant getCurrentTenant();

	void setCurrentTenant(Tenant tenant);

	Tenant getSystemTenant();

	boolean isSystemTenant();

	TenantContext tenant(Tenant tenant);

	TenantContext systemTenant();

	void asSystem(Runnable task);

	<T> T asSystem(Supplier<T> task);
}
