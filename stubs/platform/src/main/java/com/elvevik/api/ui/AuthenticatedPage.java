/* Stand-in (web platform): a page for logged-in users. */
package com.elvevik.api.ui;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.LoginAuthenticationPolicy;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.user.User;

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

	/** Throws a redirect to the login page of the policy unless the request's session is logged in. */
	public static void redirectIfLoginNeeded(PageCache pageCache, AuthenticationService authenticationService,
			LoginAuthenticationPolicy policy, HttpServletRequest request) {
		throw new UnsupportedOperationException("No login pages: the platform start provides them.");
	}
}
