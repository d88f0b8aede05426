/* Stand-in (web platform): who calls. A handler marked @AuthenticatedContext needs a logged-in user: the login
 * page's session, else HTTP Basic; pages without one go to the login page, API calls get a Basic challenge.
 * The handler then runs in the user's (or the system) context. */
package com.elvevik.platform;

import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.session.Session;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class Access implements HandlerInterceptor {

	/** The HTTP session attribute that holds the page to show once logged in. */
	public static final String TARGET = "platform.target";

	private static final String CONTEXT = Access.class.getName() + ".context";

	@Autowired
	private Directory directory;

	@Autowired
	private PermissionService permissions;

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		var required = handler instanceof HandlerMethod method ? method.getMethodAnnotation(AuthenticatedContext.class) : null;
		if (required == null)
			return true;
		if (Session.getOr().isEmpty()) {
			var auth = request.getHeader("Authorization");
			if (auth != null && auth.startsWith("Basic ")) {
				var credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
				directory.authenticate(credentials[0], credentials.length > 1 ? credentials[1] : null)
						.ifPresent(user -> request.setAttribute(Session.class.getName(), new WebSession(user)));
			}
		}
		var session = Session.getOr();
		if (session.isEmpty()) {
			if (request.getRequestURI().startsWith("/app/ui/")) {
				if (request.getMethod().equals("GET"))
					request.getSession().setAttribute(TARGET, request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
				response.sendRedirect("/app/ui/login");
			} else {
				response.setHeader("WWW-Authenticate", "Basic realm=\"platform\"");
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			}
			return false;
		}
		request.setAttribute(CONTEXT, required.system() ? permissions.systemContext() : permissions.userContext(session.get().getUser()));
		return true;
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		if (request.getAttribute(CONTEXT) instanceof PermissionService.UncheckedCloseable context)
			context.close();
	}
}
