/*
 * Stand-in for jaul's update service. Written from its callers in this repository.
 */
package com.sshtools.jaul;

public interface UpdateService {

	UpdateableAppContext getContext();
}
