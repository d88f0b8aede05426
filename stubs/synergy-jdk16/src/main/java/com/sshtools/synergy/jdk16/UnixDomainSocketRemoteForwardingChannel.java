/*
 * Stand-in for the Unix domain socket forwarding of maverick-synergy-jdk16 (not served): the
 * channel opened towards the other side for each connection accepted on a forwarded Unix domain
 * socket. Written from its callers in this repository.
 */
package com.sshtools.synergy.jdk16;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.util.ByteArrayWriter;
import com.sshtools.synergy.ssh.RemoteForwardingChannel;
import com.sshtools.synergy.ssh.SshContext;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class UnixDomainSocketRemoteForwardingChannel<T extends SshContext> extends RemoteForwardingChannel<T> {

	public UnixDomainSocketRemoteForwardingChannel(String channelType, SshConnection con, String addressToBind,
			int portToBind, SocketChannel socketChannel, T context) {
		super(channelType, con, addressToBind, portToBind, socketChannel, context);
	}

	/**
	 * The "forwarded-streamlocal@openssh.com" open data: the socket path, then a reserved string.
	 */
	@Override
	protected byte[] createChannel() throws IOException {
		try (var baw = new ByteArrayWriter()) {
			baw.writeString(hostToConnect);
			baw.writeString("");
			return baw.toByteArray();
		}
	}
}
