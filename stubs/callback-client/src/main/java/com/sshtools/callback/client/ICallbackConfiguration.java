/*
 * Stand-in for the callback client's connection settings. Written from its callers in this
 * repository.
 */
package com.sshtools.callback.client;

import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPublicKey;

public interface ICallbackConfiguration {

	Object getProperty(String name);

	/** The user name the client logs in with. */
	String getAgentName();

	String getServerHost();

	int getServerPort();

	Long getReconnectIntervalMs();

	/** The identity the client authenticates with. */
	SshKeyPair getPrivateKey();

	/** The host key the server must present. */
	SshPublicKey getPublicKey();

	String getMemo();

	String getCallbackIdentifier();

	boolean isReconnect();

	/** In milliseconds. */
	long getConnectTimeout();
}
