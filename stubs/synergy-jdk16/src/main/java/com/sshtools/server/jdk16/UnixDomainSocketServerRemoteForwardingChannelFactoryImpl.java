/*
 * Stand-in for the Unix domain socket forwarding of maverick-synergy-jdk16 (not served): listens on
 * a Unix domain socket for a "streamlocal-forward@openssh.com" request and opens a
 * "forwarded-streamlocal@openssh.com" channel for each connection accepted there. Written from its
 * callers in this repository.
 */
package com.sshtools.server.jdk16;

import com.sshtools.common.events.EventCodes;
import com.sshtools.common.logger.Log;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.util.IOUtils;
import com.sshtools.server.SshServerContext;
import com.sshtools.synergy.jdk16.UnixDomainSocketRemoteForwardingChannel;
import com.sshtools.synergy.nio.ListeningInterface;
import com.sshtools.synergy.ssh.ConnectionProtocol;
import com.sshtools.synergy.ssh.ForwardingChannel;
import com.sshtools.synergy.ssh.SocketListeningForwardingChannelFactoryImpl;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Binds a non-blocking Unix domain server socket at the requested path, with the context's
 * backlog, and registers it with the engine for accepts. Each accepted connection becomes a
 * forwarded-streamlocal channel opened to the client, and the accepted socket is closed if that
 * channel fails to open. stopAccepting also deletes the socket file.
 */
public class UnixDomainSocketServerRemoteForwardingChannelFactoryImpl
		extends SocketListeningForwardingChannelFactoryImpl<SshServerContext> {

	public static final String CHANNEL_TYPE = "forwarded-streamlocal@openssh.com";

	@Override
	public String getChannelType() {
		return CHANNEL_TYPE;
	}

	@Override
	public int getStartedEventCode() {
		return EventCodes.EVENT_FORWARDING_REMOTE_STARTED;
	}

	@Override
	public int getStoppedEventCode() {
		return EventCodes.EVENT_FORWARDING_REMOTE_STOPPED;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int bindInterface(String addressToBind, int portToBind, ConnectionProtocol<?> connection,
			String channelType) throws IOException {
		this.addressToBind = addressToBind;
		this.portToBind = portToBind;
		this.connection = (ConnectionProtocol<SshServerContext>) connection;
		this.channelType = channelType;
		this.addr = UnixDomainSocketAddress.of(addressToBind);
		socketChannel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		try {
			socketChannel.configureBlocking(false);
			socketChannel.bind(addr, connection.getContext().getMaximumSocketsBacklogPerRemotelyForwardedConnection());
			connection.getContext().getEngine().registerAcceptor(this, socketChannel);
			return portToBind;
		} catch (IOException e) {
			IOUtils.closeStream(socketChannel);
			throw e;
		}
	}

	@Override
	public boolean finishAccept(SelectionKey key, ListeningInterface li) {
		try {
			var accepted = socketChannel.accept();
			if (accepted != null) {
				accepted.configureBlocking(false);
				var channel = createChannel(channelType, connection.getTransport().getConnection(), addressToBind,
						portToBind, accepted, connection.getContext());
				channel.addEventListener(activeRemoteForwardings);
				channel.getOpenFuture().addFutureListener(f -> {
					if (!f.isSuccess())
						IOUtils.closeStream(accepted);
				});
				connection.openChannel(channel);
			}
		} catch (IOException e) {
			Log.error("Failed to accept on Unix domain socket {}", e, addressToBind);
		}
		return !socketChannel.isOpen();
	}

	@Override
	protected ForwardingChannel<SshServerContext> createChannel(String channelType, SshConnection con,
			String addressToBind, int portToBind, SocketChannel socketChannel, SshServerContext context) {
		return new UnixDomainSocketRemoteForwardingChannel<SshServerContext>(channelType, con, addressToBind,
				portToBind, socketChannel, context);
	}

	@Override
	public void stopAccepting() {
		super.stopAccepting();
		try {
			Files.deleteIfExists(Paths.get(addressToBind));
		} catch (IOException e) {
			Log.warn("Failed to remove socket {}", e, addressToBind);
		}
	}
}
