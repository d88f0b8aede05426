/* Stand-in (web platform): a tenant. */
package com.elvevik.api.tenant;

public interface Tenant {

	String getUuid();

	String getName();

	/** The host name the tenant is reached under. */
	String getDomain();

	boolean isSystem();
}
