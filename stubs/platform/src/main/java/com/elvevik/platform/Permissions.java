/* Stand-in (web platform): the current user of the running thread and the permission checks. Administrators
 * hold every permission, other users none; everyone holds the everyone role. */
package com.elvevik.platform;

import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.repository.NamedAssignableUUIDEntity;
import com.elvevik.api.session.Session;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.api.user.User;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class Permissions implements PermissionService {

	static final User SYSTEM = new Directory.Account("system", "system", true);

	private final ThreadLocal<Deque<User>> contexts = ThreadLocal.withInitial(ArrayDeque::new);

	@Override
	public UncheckedCloseable systemContext() {
		return push(SYSTEM);
	}

	@Override
	public UncheckedCloseable userContext() {
		return push(Session.get().getUser());
	}

	@Override
	public UncheckedCloseable userContext(User user) {
		return push(user);
	}

	@Override
	public boolean hasUserContext() {
		return current().isPresent();
	}

	@Override
	public User getCurrentUser() {
		return current().orElseThrow(UnauthorizedException::new);
	}

	@Override
	public boolean isAdministrator() {
		return current().map(Permissions::isAdministrator).orElse(false);
	}

	@Override
	public void assertAdministrator() throws AccessDeniedException {
		if (!isAdministrator())
			throw new AccessDeniedException("Only administrators may do this.");
	}

	@Override
	public void assertAssignment(NamedAssignableUUIDEntity object) throws AccessDeniedException {
		if (!isAdministrator() && !isAssigned(object, getCurrentUser()))
			throw new AccessDeniedException("Not assigned to you.");
	}

	static boolean isAdministrator(User user) {
		return user instanceof Directory.Account account && account.administrator();
	}

	/** Assigned by name, or by a role the user holds (everyone holds the everyone role). */
	public static boolean isAssigned(NamedAssignableUUIDEntity object, User user) {
		return object.getUsers().contains(user) || object.getRoles().contains(Directory.EVERYONE);
	}

	private Optional<User> current() {
		var user = contexts.get().peek();
		return user == null ? Session.getOr().map(Session::getUser) : Optional.of(user);
	}

	private UncheckedCloseable push(User user) {
		var stack = contexts.get();
		stack.push(user);
		return stack::pop;
	}
}
