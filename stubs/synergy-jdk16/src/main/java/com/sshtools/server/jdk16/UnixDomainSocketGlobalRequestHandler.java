/*
 * Stand-in for the Unix domain socket forwarding of maverick-synergy-jdk16 (not served): the
 * server's handler of "streamlocal-forward@openssh.com" and "cancel-streamlocal-forward@openssh.com",
 * which start and stop listening on the requested socket path through the context's forwarding
 * manager (whose forwarding factory makes UnixDomainSocketServerRemoteForwardingChannelFactoryImpl).
 * Written from its callers in this repository.
 */
package com.sshtools.server.jdk16;

import com.sshtools.common.ssh.GlobalRequest;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.common.util.ByteArrayWriter;
import com.sshtools.server.SshServerContext;
import com.sshtools.synergy.ssh.ConnectionProtocol;
import com.sshtools.synergy.ssh.GlobalRequestHandler;

import java.io.IOException;

public class UnixDomainSocketGlobalRequestHandler implements GlobalRequestHandler<SshServerContext> {

	public static final String STREAMLOCAL_FORWARD = "streamlocal-forward@openssh.com";
	public static final String CANCEL_STREAMLOCAL_FORWARD = "cancel-streamlocal-forward@openssh.com";

	@Override
	public boolean processGlobalRequest(GlobalRequest request, ConnectionProtocol<SshServerContext> connection,
			boolean wantreply, ByteArrayWriter response) throws GlobalRequestHandlerException, IOException {
		var forward = STREAMLOCAL_FORWARD.equals(request.getName());
		if (!forward && !CANCEL_STREAMLOCAL_FORWARD.equals(request.getName()))
			return false;
		var context = connection.getContext();
		var manager = context.getForwardingManager();
		try (var bar = new ByteArrayReader(request.getData())) {
			var path = bar.readString();
			if (manager == null || !context.getForwardingPolicy().checkInterfacePermitted(connection.getConnection(), path, 0))
				return false;
			if (!forward)
				return manager.stopListening(path, 0, context.getRemoteForwardingCancelKillsTunnels(),
						connection.getConnection());
			try {
				manager.startListening(path, 0, connection.getConnection(), null, 0);
				return true;
			} catch (SshException e) {
				return false;
			}
		}
	}

	@Override
	public String[] supportedRequests() {
		return new String[] { STREAMLOCAL_FORWARD, CANCEL_STREAMLOCAL_FORWARD };
	}
}
