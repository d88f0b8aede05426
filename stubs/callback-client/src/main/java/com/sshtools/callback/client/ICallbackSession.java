/*
 * Stand-in for one connection of the callback client. Written from its callers in this repository.
 */
package com.sshtools.callback.client;

public interface ICallbackSession {

	boolean isConnected();
}
