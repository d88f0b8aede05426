/*
 * Stand-in for the Unix domain socket forwarding of maverick-synergy-jdk16 (not served): a channel
 * that the other side opens ("direct-streamlocal@openssh.com" towards a server,
 * "forwarded-streamlocal@openssh.com" towards a client) and that is joined to the Unix domain socket
 * named first in its open data. Written from its callers in this repository.
 */
package com.sshtools.synergy.jdk16;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.synergy.ssh.LocalForwardingChannel;
import com.sshtools.synergy.ssh.SshContext;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.SocketChannel;

public class UnixDomainSocketLocalForwardingChannel<T extends SshContext> extends LocalForwardingChannel<T> {

	public UnixDomainSocketLocalForwardingChannel(String channelType, SshConnection con) {
		super(channelType, con);
	}

	@Override
	protected void readForwarding(ByteArrayReader bar) throws IOException {
		/* The socket path; the reserved fields that follow are not used */
		hostToConnect = bar.readString();
		portToConnect = 0;
		originatingHost = hostToConnect;
		originatingPort = 0;
	}

	@Override
	protected boolean checkPermissions() {
		/* An absolute path with port 0 needs the policy's Unix domain socket permission */
		return getContext().getForwardingPolicy().checkInterfacePermitted(
				getConnectionProtocol().getTransport().getConnection(), hostToConnect, 0);
	}

	@Override
	protected SocketAddress createSocketAddress() {
		return UnixDomainSocketAddress.of(hostToConnect);
	}

	@Override
	protected SocketChannel createSocketChannel() throws IOException {
		var channel = SocketChannel.open(StandardProtocolFamily.UNIX);
		channel.configureBlocking(false);
		return channel;
	}
}
