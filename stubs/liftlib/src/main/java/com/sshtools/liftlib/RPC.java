/*
 * Stand-in (elevation library): the channel an elevated helper would be reached through, made for a
 * class loader, which it does not keep. Nothing is elevated here.
 */
package com.sshtools.liftlib;

public final class RPC {

	private RPC() {
	}

	public static RPC get(ClassLoader classLoader) {
		return new RPC();
	}
}
