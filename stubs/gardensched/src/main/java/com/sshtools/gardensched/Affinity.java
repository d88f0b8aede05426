/* Stand-in (task scheduler library): which cluster node may run a task. */
package com.sshtools.gardensched;

public enum Affinity {
	/** Whichever node is free. */
	ANY
}
