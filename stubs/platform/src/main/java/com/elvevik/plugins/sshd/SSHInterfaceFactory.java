/* Stand-in (platform's SSH server plug-in): makes the server context of each connection to an interface. */
package com.elvevik.plugins.sshd;

import com.sshtools.common.ssh.SshException;
import com.sshtools.synergy.nio.SshEngineContext;
import com.sshtools.synergy.ssh.SshContext;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import org.pf4j.ExtensionPoint;

public interface SSHInterfaceFactory<C extends SshContext, I extends SSHInterface> extends ExtensionPoint {

	C createContext(SshEngineContext engineContext, SocketChannel channel, I iface) throws IOException, SshException;
}
