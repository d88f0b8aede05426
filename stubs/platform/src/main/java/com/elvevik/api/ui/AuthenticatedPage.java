/* Stand-in (web platform): a page for logged-in users. */
package com.elvevik.api.ui;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.LoginAuthenticationPolicy;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.session.Session;
import com.elvevik.api.user.User;
import com.elvevik.platform.Access;
import com.elvevik.platform.Permissions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AuthenticatedPage extends Page {

	@Autowired
	private PermissionService permissions;

	/** Fills in the page's template. */
	protected abstract void generateAuthenticatedContent(Document document) throws FileNotFoundException, IOException;

	/** Handles a form posted to the page. */
	protected void processPost(Document document, String uri, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		throw new UnsupportedOperationException(getUri() + " takes no POST.");
	}

	protected User getCurrentUser() {
		return permissions.getCurrentUser();
	}

	protected void showInfo(Document document, String bundle, String key) {
		PageController.show(document, Feedback.message("alert-info", bundle, key));
	}

	protected void showError(Document document, String bundle, String key) {
		PageController.show(document, Feedback.message("alert-danger", bundle, key));
	}

	/**
	 * Throws a redirect to the login page (which comes back to this request once logged in) unless the request's
	 * HTTP session is logged in; a logged-in user the policy is not assigned to (by role or name) is refused.
	 */
	public static void redirectIfLoginNeeded(PageCache pageCache, AuthenticationService authenticationService,
			LoginAuthenticationPolicy policy, HttpServletRequest request) {
		var session = (Session) request.getSession().getAttribute(Session.class.getName());
		if (session == null) {
			request.getSession().setAttribute(Access.TARGET, request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
			throw new UriRedirect("/app/ui/login");
		}
		if (!Permissions.isAssigned(policy, session.getUser()))
			throw new AccessDeniedException(policy.getName() + " does not apply to " + session.getUser().getUsername() + ".");
	}
}
