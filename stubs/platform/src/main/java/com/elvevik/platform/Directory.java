/* Stand-in (web platform): the one system tenant, the users of the platform.users setting and the everyone role. */
package com.elvevik.platform;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.role.Role;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
public class Directory implements TenantService, UserService, RoleService, AuthenticationService {

	public record PlatformTenant(String uuid, String name) implements Tenant, Serializable {
		public String getUuid() { return uuid; }
		public String getName() { return name; }
		public String getDomain() { return "localhost"; }
		public boolean isSystem() { return true; }
	}

	public record Account(String uuid, String username, boolean administrator) implements User, Serializable {
		public String getUuid() { return uuid; }
		public String getUsername() { return username; }
		public String getName() { return username; }
		public String getDisplayName() { return username; }
	}

	public record PlatformRole(String uuid, String name) implements Role, Serializable {
		public String getUuid() { return uuid; }
		public String getName() { return name; }
		public String getResourceKey() { return "roles"; }
	}

	static final Tenant SYSTEM = new PlatformTenant("system", "System");
	static final Role EVERYONE = new PlatformRole("everyone", "Everyone");

	private final ThreadLocal<Tenant> current = ThreadLocal.withInitial(() -> SYSTEM);
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, String> passwords = new HashMap<>();

	public Directory() {
		for (var spec : System.getProperty("platform.users", "admin:admin:admin,user:user").split(",")) {
			var parts = spec.trim().split(":");
			var id = UUID.nameUUIDFromBytes(parts[0].getBytes(StandardCharsets.UTF_8)).toString();
			accounts.put(parts[0], new Account(id, parts[0], parts.length > 2 && parts[2].equals("admin")));
			passwords.put(parts[0], parts[1]);
		}
	}

	/** The user with this name and password. */
	public Optional<User> authenticate(String username, String password) {
		var expected = passwords.get(username);
		if (expected == null || password == null
				|| !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8)))
			return Optional.empty();
		return Optional.of(accounts.get(username));
	}

	public Collection<Account> accounts() {
		return accounts.values();
	}

	/** The user of this name. */
	public Optional<User> user(String username) {
		return Optional.ofNullable(accounts.get(username));
	}

	@Override
	public Logon logonUser(String username, String password, Tenant tenant, String remoteAddress, String userAgent) {
		var session = new WebSession(authenticate(username, password).orElseThrow(() -> new AccessDeniedException("Bad user name or password.")));
		return new Logon() {
			@Override
			public Optional<com.elvevik.api.session.Session> session() {
				return Optional.of(session);
			}

			@Override
			public void close() {
			}
		};
	}

	/** How objects sent to the API name the roles and users they are assigned to: by UUID or name, as text or in an object. */
	public Module assignments() {
		return new SimpleModule().addDeserializer(Role.class, reader("role", key -> EVERYONE.getUuid().equals(key) || EVERYONE.getName().equalsIgnoreCase(key) ? EVERYONE : null))
				.addDeserializer(User.class, reader("user", key -> accounts.values().stream().filter(a -> a.uuid().equals(key) || a.username().equals(key)).findFirst().orElse(null)));
	}

	private static <X> JsonDeserializer<X> reader(String kind, Function<String, X> lookup) {
		return new JsonDeserializer<X>() {
			@Override
			public X deserialize(JsonParser parser, DeserializationContext context) throws IOException {
				JsonNode node = parser.readValueAsTree();
				var key = node.isTextual() ? node.asText() : node.has("uuid") ? node.path("uuid").asText() : node.path(node.has("username") ? "username" : "name").asText();
				var found = lookup.apply(key);
				if (found == null)
					return context.reportInputMismatch(this, "No %s %s.", kind, key);
				return found;
			}
		};
	}

	@Override
	public long countUsers() {
		return accounts.size();
	}

	@Override
	public Role getEveryoneRole() {
		return EVERYONE;
	}

	@Override
	public Iterable<Tenant> allObjects() {
		return List.of(SYSTEM);
	}

	@Override
	public Stream<Tenant> streamAll() {
		return Stream.of(SYSTEM);
	}

	@Override
	public Tenant getCurrentTenant() {
		return current.get();
	}

	@Override
	public void setCurrentTenant(Tenant tenant) {
		current.set(tenant);
	}

	@Override
	public Tenant getSystemTenant() {
		return SYSTEM;
	}

	@Override
	public boolean isSystemTenant() {
		return current.get().isSystem();
	}

	@Override
	public TenantContext tenant(Tenant tenant) {
		var was = current.get();
		current.set(tenant);
		return () -> current.set(was);
	}

	@Override
	public TenantContext systemTenant() {
		return tenant(SYSTEM);
	}

	@Override
	public void asSystem(Runnable task) {
		try (var ctx = systemTenant()) {
			task.run();
		}
	}

	@Override
	public <T> T asSystem(Supplier<T> task) {
		try (var ctx = systemTenant()) {
			return task.get();
		}
	}
}
