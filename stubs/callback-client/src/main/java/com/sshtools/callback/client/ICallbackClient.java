/*
 * Stand-in for the callback client's interface. Written from its callers in this repository.
 */
package com.sshtools.callback.client;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.synergy.ssh.Connection;

import java.io.IOException;

public interface ICallbackClient {

	/** Told when a connection is up and authenticated, and when it has ended. */
	interface CallbackClientListener {
		void onClientStart(ICallbackSession client, SshConnection connection);

		void onClientStop(ICallbackSession client, Connection<?> con);
	}

	void addListener(CallbackClientListener listener);

	void addHostKey(SshKeyPair key);

	void start(ICallbackConfiguration configuration);

	boolean isConnected();

	void waitForShutdown() throws IOException, InterruptedException;

	void close();
}
