/*
 * Stand-in (elevation library): the channel an elevated helper would be reached through, tied to
 * the class loader it is made for. Nothing is elevated here.
 */
package com.sshtools.liftlib;

public final class RPC {

	private final ClassLoader classLoader;

	private RPC(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public static RPC get(ClassLoader classLoader) {
		return new RPC(classLoader);
	}
}
