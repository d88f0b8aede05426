/* Stand-in (platform's SSH server plug-in): runs SSH work as the user and tenant an SSH user name names. */
package com.elvevik.plugins.sshd;

import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;
import com.elvevik.platform.Directory;
import com.sshtools.common.ssh.SshConnection;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class SSHDHelper {

	/** The user and tenant context of a connection, undone when closed. */
	public interface UserContext extends AutoCloseable {

		Optional<User> user();

		Optional<Tenant> tenant();

		UserSpec spec();

		@Override
		void close();
	}

	@Autowired
	private Directory directory;

	@Autowired
	private TenantService tenants;

	@Autowired
	private PermissionService permissions;

	public UserSpec userSpec(String username) {
		return new UserSpec.Builder().withSpec(username).build();
	}

	/**
	 * Enters the context of the connection's user in its tenant (a tenant is named by UUID or name; none
	 * is the system tenant). A user or tenant that does not exist is empty and its context is not entered.
	 */
	public UserContext tryAs(SshConnection connection) {
		var spec = userSpec(connection.getUsername());
		var user = directory.user(spec.username());
		var tenant = spec.tenant() == null ? Optional.of(tenants.getSystemTenant()) : tenant(spec.tenant());
		var inTenant = tenant.map(tenants::tenant);
		var asUser = user.map(permissions::userContext);
		return context(spec, user, tenant, () -> {
			asUser.ifPresent(PermissionService.UncheckedCloseable::close);
			inTenant.ifPresent(TenantService.TenantContext::close);
		});
	}

	/** Enters the spec's tenant, or the system tenant when the spec names none (or none of that name exists). */
	public UserContext tryAsTenantOrSystem(UserSpec spec) {
		var tenant = Optional.ofNullable(spec.tenant()).flatMap(this::tenant).orElseGet(tenants::getSystemTenant);
		var inTenant = tenants.tenant(tenant);
		return context(spec, directory.user(spec.username()), Optional.of(tenant), inTenant::close);
	}

	private Optional<Tenant> tenant(String key) {
		return tenants.streamAll().filter(t -> t.getUuid().equals(key) || t.getName().equals(key)).findFirst();
	}

	private static UserContext context(UserSpec spec, Optional<User> user, Optional<Tenant> tenant, Runnable close) {
		return new UserContext() {
			@Override
			public Optional<User> user() {
				return user;
			}

			@Override
			public Optional<Tenant> tenant() {
				return tenant;
			}

			@Override
			public UserSpec spec() {
				return spec;
			}

			@Override
			public void close() {
				close.run();
			}
		};
	}
}
