/*
 * Stand-in (web platform): the page pipeline. /app/ui/<RequestPage path> fills "{var}" parts into the page's
 * same-named fields and renders the template beside its class (<SimpleClassName>.html); /app/ui/search/<key>
 * is the plain table of a stored type, its dynamic columns rendered by their services (search/users: the users).
 * Page extenders run around the page's own content, then the session's messages are shown and jad:i18n texts filled
 * in from i18n/<bundle>.properties. Also the login page, the log off and the home page.
 */
package com.elvevik.api.ui;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.repository.NamedDocument;
import com.elvevik.api.session.Session;
import com.elvevik.api.template.DynamicColumnService;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableView;
import com.elvevik.platform.Access;
import com.elvevik.platform.Api;
import com.elvevik.platform.Catalog;
import com.elvevik.platform.Directory;
import com.elvevik.platform.ObjectStore;
import com.elvevik.platform.WebSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Controller;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PageController implements PageCache {

	private static final String UI = "/app/ui/";
	private static final ObjectTemplate ROW = new ObjectTemplate() {
	};

	private final AntPathMatcher matcher = new AntPathMatcher();

	@Autowired
	private ApplicationContext context;

	@Autowired
	private I18nService i18n;

	@Autowired
	private PermissionService permissions;

	@Autowired
	private Catalog catalog;

	@SuppressWarnings("rawtypes")
	@Autowired
	private ObjectStore store;

	@Autowired
	private Directory directory;

	@Autowired
	private Api api;

	@GetMapping("/")
	public void root(HttpServletResponse response) throws IOException {
		response.sendRedirect(UI);
	}

	@GetMapping(UI + "login")
	public void loginPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
		var document = template(PageController.class, "Login.html");
		if (request.getParameter("error") == null)
			document.getElementById("error").remove();
		send(document, request, response);
	}

	/** Logs the user on and shows the page they asked for, else their home page. */
	@PostMapping(UI + "login")
	public void login(@RequestParam String username, @RequestParam String password, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		var user = directory.authenticate(username, password);
		if (user.isEmpty()) {
			response.sendRedirect(UI + "login?error");
			return;
		}
		var old = request.getSession(false);
		var target = old == null ? null : (String) old.getAttribute(Access.TARGET);
		/* A new session id; what the session held before the login (a device flow's client) stays. */
		if (old != null) {
			old.removeAttribute(Access.TARGET);
			request.changeSessionId();
		}
		request.getSession(true).setAttribute(Session.class.getName(), new WebSession(user.get()));
		response.sendRedirect(target == null ? UI : target);
	}

	@GetMapping(UI + "logoff")
	public void logoff(HttpServletRequest request, HttpServletResponse response) throws IOException {
		var session = request.getSession(false);
		if (session != null)
			session.invalidate();
		response.sendRedirect(UI + "login");
	}

	/** The users of the platform.users setting, the host's users table in its plainest form. */
	@GetMapping(UI + "search/users")
	@AuthenticatedContext(user = true)
	public void users(HttpServletRequest request, HttpServletResponse response) throws IOException {
		permissions.assertAdministrator();
		var main = Document.createShell("").body().appendElement("main");
		main.appendElement("h1").text("Users");
		var table = main.appendElement("table").attr("id", "objects");
		table.appendElement("thead").appendElement("tr").appendElement("th").text("Name").after("<th>Administrator</th>");
		var rows = table.appendElement("tbody");
		for (var account : directory.accounts())
			rows.appendElement("tr").appendElement("td").text(account.username()).after(new Element("td").text(account.administrator() ? "Yes" : "No"));
		send(main.ownerDocument(), request, response);
	}

	@RequestMapping(value = UI + "**", method = { RequestMethod.GET, RequestMethod.POST })
	@AuthenticatedContext(user = true)
	public void page(HttpServletRequest request, HttpServletResponse response) throws IOException {
		var uri = request.getRequestURI().substring(UI.length());
		if (uri.isEmpty()) {
			response.sendRedirect(home(request.getLocale()));
			return;
		}
		if (uri.startsWith("search/")) {
			table(uri.substring(7), uri, request, response);
			return;
		}
		for (var page : context.getBeansOfType(Page.class).values()) {
			var path = AnnotationUtils.findAnnotation(ClassUtils.getUserClass(page), RequestPage.class);
			if (path != null && matcher.match(path.path(), uri)) {
				matcher.extractUriTemplateVariables(path.path(), uri).forEach((name, value) -> {
					var field = ReflectionUtils.findField(page.getClass(), name);
					ReflectionUtils.makeAccessible(field);
					ReflectionUtils.setField(field, page, value);
				});
				render(page, uri, template(ClassUtils.getUserClass(page), null), request, response);
				return;
			}
		}
		throw new ObjectNotFoundException("No page " + uri);
	}

	@Override
	public Page getPage(Class<? extends Page> type) {
		return context.getBean(type);
	}

	@Override
	public Page resolvePage(Class<? extends Page> type) throws FileNotFoundException {
		if (type.getResource(type.getSimpleName() + ".html") == null)
			throw new FileNotFoundException("No template for " + type.getName());
		return getPage(type);
	}

	/** Renders a page as a GET would, whatever the request's method (a wizard's complete page). */
	public void show(Page page, HttpServletRequest request, HttpServletResponse response) throws IOException {
		render(page, page.getUri(), template(ClassUtils.getUserClass(page), null), new HttpServletRequestWrapper(request) {
			@Override
			public String getMethod() {
				return "GET";
			}
		}, response);
	}

	/** Shows a message at the top of the page. */
	static void show(Document document, Element message) {
		Optional.ofNullable(document.selectFirst("main")).orElse(document.body()).prependChild(message);
	}

	private void render(Page page, String uri, Document document, HttpServletRequest request, HttpServletResponse response) throws IOException {
		var extenders = extenders(page, uri);
		for (var extender : extenders)
			extender.processStart(document, uri, page);
		/* A POST's processPost fills in the page itself (or sends a redirect), as LANPage does. */
		if (page instanceof AuthenticatedPage authenticated) {
			if (request.getMethod().equals("POST")) {
				authenticated.processPost(document, uri, request, response);
				if (response.isCommitted())
					return;
			} else
				authenticated.generateAuthenticatedContent(document);
		}
		for (var extender : extenders)
			extender.processEnd(document, uri, page);
		send(document, request, response);
	}

	private void table(String resourceKey, String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		permissions.assertAdministrator();
		var type = catalog.type(resourceKey).orElseThrow(() -> new ObjectNotFoundException("No table " + resourceKey));
		var definition = type.getAnnotation(ObjectDefinition.class);
		var view = AnnotationUtils.findAnnotation(type, TableView.class);
		var action = AnnotationUtils.findAnnotation(type, TableAction.class);
		var columns = view == null ? new String[] { definition.defaultColumn().isBlank() ? "name" : definition.defaultColumn() } : view.defaultColumns();
		var services = new HashMap<String, Class<?>>();
		if (view != null) {
			for (var column : view.otherColumns())
				services.put(column.resourceKey(), column.service());
		}

		var document = Document.createShell("");
		var bundle = Catalog.bundle(type);
		document.head().appendElement("title").attr("jad:bundle", bundle).attr("jad:i18n", resourceKey + ".name");
		var main = document.body().appendElement("main").attr("jad:bundle", bundle);
		main.appendElement("h1").attr("jad:i18n", resourceKey + ".name");
		var table = main.appendElement("table").attr("id", "objects");
		send(uri, document, () -> {
			var head = table.appendElement("thead").appendElement("tr");
			for (var column : columns)
				head.appendElement("th").attr("jad:i18n", column + ".label");
			var rows = table.appendElement("tbody");
			for (var object : store.all(type)) {
				var uuid = ((AbstractObject) object).getUuid();
				var row = rows.appendElement("tr").attr("data-uuid", uuid);
				for (var column : columns) {
					var service = services.get(column);
					row.appendElement("td").appendChild(service == null ? Html.span(text(ObjectStore.value(object, column)))
							: ((DynamicColumnService) context.getBean(service)).renderColumn(column, (AbstractObject) object, ROW));
				}
				if (action != null)
					row.appendElement("td").appendChild(Html.a(action.url().replace("{uuid}", uuid)).attr("jad:bundle", action.bundle()).attr("jad:i18n", action.resourceKey()));
			}
		}, request, response);
	}

	/** The highest weighted resolver that gives a page, else the user's first menu entry. */
	private String home(Locale locale) {
		return context.getBeansOfType(HomePageResolver.class).values().stream()
				.sorted(Comparator.comparingInt(HomePageResolver::getWeight).reversed())
				.filter(resolver -> resolver.getPermissions().isEmpty() || permissions.isAdministrator())
				.map(HomePageResolver::resolve).flatMap(Optional::stream).findFirst().map(type -> UI + getPage(type).getUri())
				.orElseGet(() -> api.menus(locale).stream().findFirst().map(Api.MenuEntry::path).orElse("/app/api/menus"));
	}

	private List<HtmlPageExtender> extenders(Page page, String uri) {
		return context.getBeansOfType(HtmlPageExtender.class).values().stream().filter(x -> x.isExtending(page, uri)).toList();
	}

	/** Sends a page made here for this URI, not by a Page bean: the page extenders run around its content. */
	public void send(String uri, Document document, Runnable content, HttpServletRequest request, HttpServletResponse response) throws IOException {
		var page = new Page() {
			@Override
			public String getUri() {
				return uri;
			}
		};
		var extenders = extenders(page, uri);
		for (var extender : extenders)
			extender.processStart(document, uri, page);
		content.run();
		for (var extender : extenders)
			extender.processEnd(document, uri, page);
		send(document, request, response);
	}

	/** Shows the session's messages, fills in the jad:i18n texts and sends the page. */
	public void send(Document document, HttpServletRequest request, HttpServletResponse response) throws IOException {
		Feedback.take(request).forEach(message -> show(document, message));
		for (var element : document.getElementsByAttribute("jad:i18n")) {
			var bundle = element;
			while (bundle != null && !bundle.hasAttr("jad:bundle"))
				bundle = bundle.parent();
			var args = new ArrayList<Object>();
			for (var i = 0; element.hasAttr("jad:arg" + i); i++)
				args.add(element.attr("jad:arg" + i));
			element.text(i18n.format(bundle == null ? "" : bundle.attr("jad:bundle"), request.getLocale(), element.attr("jad:i18n"), args.toArray()));
		}
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().write(document.outerHtml());
	}

	/** A value as a page shows it: a named object by its name. */
	public static String text(Object value) {
		return value == null ? "" : value instanceof NamedDocument named ? named.getName() : String.valueOf(value);
	}

	/** The template beside the class: <SimpleClassName>.html unless named; else the one of the nearest class it extends that has one. */
	public static Document template(Class<?> type, String name) throws IOException {
		if (name == null && type.getResource(type.getSimpleName() + ".html") == null) {
			for (var up = type.getSuperclass(); up != null; up = up.getSuperclass())
				if (up.getResource(up.getSimpleName() + ".html") != null)
					return template(up, null);
		}
		var resource = name == null ? type.getSimpleName() + ".html" : name;
		try (var in = type.getResourceAsStream(resource)) {
			if (in == null)
				throw new FileNotFoundException("No template " + resource + " beside " + type.getName());
			return Jsoup.parse(in, "UTF-8", "");
		}
	}
}
