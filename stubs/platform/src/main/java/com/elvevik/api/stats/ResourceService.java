/* Stand-in (web platform): a service whose objects count in the platform's resource figures. */
package com.elvevik.api.stats;

public interface ResourceService {

	String getResourceKey();

	long getTotalResources();

	boolean isEnabled();
}
