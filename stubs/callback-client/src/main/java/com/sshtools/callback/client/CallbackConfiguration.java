/*
 * Stand-in for the callback client's per-server settings: shared settings with the host, port and
 * host key of one server. Written from its callers in this repository.
 */
package com.sshtools.callback.client;

import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPublicKey;

public class CallbackConfiguration implements ICallbackConfiguration {

	private final ICallbackConfiguration delegate;
	private final String serverHost;
	private final int serverPort;
	private final SshPublicKey publicKey;

	public CallbackConfiguration(ICallbackConfiguration delegate, String serverHost, int serverPort,
			SshPublicKey publicKey) {
		this.delegate = delegate;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.publicKey = publicKey;
	}

	@Override
	public Object getProperty(String name) {
		return delegate.getProperty(name);
	}

	@Override
	public String getAgentName() {
		return delegate.getAgentName();
	}

	@Override
	public String getServerHost() {
		return serverHost;
	}

	@Override
	public int getServerPort() {
		return serverPort;
	}

	@Override
	public Long getReconnectIntervalMs() {
		return delegate.getReconnectIntervalMs();
	}

	@Override
	public SshKeyPair getPrivateKey() {
		return delegate.getPrivateKey();
	}

	@Override
	public SshPublicKey getPublicKey() {
		return publicKey;
	}

	@Override
	public String getMemo() {
		return delegate.getMemo();
	}

	@Override
	public String getCallbackIdentifier() {
		return delegate.getCallbackIdentifier();
	}

	@Override
	public boolean isReconnect() {
		return delegate.isReconnect();
	}

	@Override
	public long getConnectTimeout() {
		return delegate.getConnectTimeout();
	}
}
