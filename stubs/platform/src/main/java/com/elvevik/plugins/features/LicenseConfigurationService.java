/* Stand-in (platform's licensing plug-in): the licence settings. */
package com.elvevik.plugins.features;

public interface LicenseConfigurationService {

	/** True when each tenant holds its own licence. */
	boolean isLicensedPerTenant();

	/** The name the licence is issued to; null without one. */
	String getLicensee();
}
