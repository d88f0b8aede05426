/* Stand-in (platform's SSH server plug-in): an interface factory whose clients follow the cluster's nodes. */
package com.elvevik.plugins.sshd;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.synergy.ssh.SshContext;

public abstract class AbstractClusterInterfaceFactory<C extends SshContext, I extends SSHInterface> implements SSHInterfaceFactory<C, I> {

	/** Tells the client on the connection which cluster nodes it may connect to. */
	protected void sendClusterServersToConnection(SshConnection connection) {
		throw new UnsupportedOperationException("Cluster node lists come with the SSH server plug-in.");
	}
}
