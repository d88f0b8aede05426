/*
 * Stand-in for the Unix domain socket forwarding of maverick-synergy-jdk16 (not served): the
 * server's channel factory, which adds "direct-streamlocal@openssh.com" channels (joined to the
 * Unix domain socket the client names) to the default ones. Written from its callers in this
 * repository.
 */
package com.sshtools.server.jdk16;

import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.UnsupportedChannelException;
import com.sshtools.server.DefaultServerChannelFactory;
import com.sshtools.server.SshServerContext;
import com.sshtools.synergy.jdk16.UnixDomainSocketLocalForwardingChannel;
import com.sshtools.synergy.ssh.ChannelNG;

public class UnixDomainSocketServerLocalChannelFactory extends DefaultServerChannelFactory {

	public static final String CHANNEL_TYPE = "direct-streamlocal@openssh.com";

	@Override
	protected ChannelNG<SshServerContext> onCreateChannel(String channeltype, SshConnection con)
			throws UnsupportedChannelException, PermissionDeniedException {
		if (CHANNEL_TYPE.equals(channeltype))
			return new UnixDomainSocketLocalForwardingChannel<SshServerContext>(channeltype, con);
		return super.onCreateChannel(channeltype, con);
	}
}
