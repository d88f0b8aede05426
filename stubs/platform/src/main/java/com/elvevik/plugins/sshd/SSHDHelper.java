/* Stand-in (platform's SSH server plug-in): runs SSH work as the user and tenant an SSH user name names. */
package com.elvevik.plugins.sshd;

import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.user.User;
import com.sshtools.common.ssh.SshConnection;

import java.util.Optional;

public class SSHDHelper {

	/** The user and tenant context of a connection, undone when closed. */
	public interface UserContext extends AutoCloseable {

		Optional<User> user();

		Optional<Tenant> tenant();

		UserSpec spec();

		@Override
		void close();
	}

	public UserSpec userSpec(String username) {
		return new UserSpec.Builder().withSpec(username).build();
	}

	/** Enters the context of the connection's user in its tenant. */
	public UserContext tryAs(SshConnection connection) {
		throw new UnsupportedOperationException("SSH user contexts come with the SSH server plug-in.");
	}

	/** Enters the spec's tenant, or the system tenant when the spec names none. */
	public UserContext tryAsTenantOrSystem(UserSpec spec) {
		throw new UnsupportedOperationException("SSH user contexts come with the SSH server plug-in.");
	}
}
