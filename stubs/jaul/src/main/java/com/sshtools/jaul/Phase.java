/*
 * Stand-in for jaul's release phases, the channel an application takes its updates from. Written
 * from its callers in this repository.
 */
package com.sshtools.jaul;

public enum Phase {
	CONTINUOUS, EA, STABLE
}
