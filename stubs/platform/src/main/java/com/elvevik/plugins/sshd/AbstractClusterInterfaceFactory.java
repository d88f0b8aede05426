/* Stand-in (platform's SSH server plug-in): an interface factory whose clients follow the cluster's nodes. */
package com.elvevik.plugins.sshd;

import com.elvevik.platform.Cluster;
import com.sshtools.common.ssh.GlobalRequest;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.synergy.ssh.SshContext;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractClusterInterfaceFactory<C extends SshContext, I extends SSHInterface> implements SSHInterfaceFactory<C, I> {

	@Autowired
	private Cluster cluster;

	/** Tells the client on the connection which cluster nodes it may connect to (no reply is asked for). */
	protected void sendClusterServersToConnection(SshConnection connection) {
		try {
			var data = cluster.payload(connection.getLocalAddress().getHostAddress());
			connection.sendGlobalRequest(new GlobalRequest(Cluster.CLUSTER_NODES, connection, data), false);
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}
}
