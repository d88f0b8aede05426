/* Stand-in (platform's alerts plug-in): /app/ui/alerts lists the alerts the monitors raise now (the tenant's to
 * administrators, a user's to that user) with a button per action; POST /app/ui/alerts/<monitor>/<n> runs the n-th
 * action of that monitor's alert, then shows the alerts again unless the action threw a redirect, which is followed. */
package com.elvevik.platform;

import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.ui.PageController;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.Monitor;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;

@Controller
public class Alerts {

	private static final Logger LOG = LoggerFactory.getLogger(Alerts.class);

	@Autowired
	private ApplicationContext context;

	@Autowired
	private PermissionService permissions;

	@Autowired
	private PageController pages;

	@GetMapping("/app/ui/alerts")
	@AuthenticatedContext(user = true)
	public void list(HttpServletRequest request, HttpServletResponse response) throws IOException {
		var document = Document.createShell("");
		document.head().appendElement("title").text("Alerts");
		var main = document.body().appendElement("main");
		main.appendElement("h1").text("Alerts");
		var list = main.appendElement("ul").attr("id", "alerts");
		alerts().forEach((monitor, alert) -> {
			var item = list.appendElement("li").addClass("alert-" + alert.type().name().toLowerCase()).attr("jad:bundle", alert.bundle());
			var text = item.appendElement("span").attr("jad:i18n", alert.resourceKey());
			for (var i = 0; i < alert.contentArguments().length; i++)
				text.attr("jad:arg" + i, alert.contentArguments()[i]);
			for (var i = 0; i < alert.actions().size(); i++) {
				item.appendElement("form").attr("method", "post").attr("action", "/app/ui/alerts/" + monitor + "/" + i).appendElement("button")
						.addClass(alert.actions().get(i).cssClass()).attr("jad:i18n", alert.actions().get(i).resourceKey());
			}
		});
		if (list.childrenSize() == 0)
			main.appendElement("p").attr("id", "noAlerts").text("No alerts.");
		pages.send(document, request, response);
	}

	@PostMapping("/app/ui/alerts/{monitor}/{action}")
	@AuthenticatedContext(user = true)
	public void act(@PathVariable("monitor") String monitor, @PathVariable("action") int action, HttpServletResponse response) throws Exception {
		var alert = alerts().get(monitor);
		if (alert == null || action < 0 || action >= alert.actions().size())
			throw new ObjectNotFoundException("No action " + action + " of an alert of " + monitor + ".");
		alert.actions().get(action).action().run();
		response.sendRedirect("/app/ui/alerts");
	}

	/** The alerts raised now, by the bean name of their monitor. */
	private Map<String, Alert> alerts() {
		var alerts = new TreeMap<String, Alert>();
		context.getBeansOfType(Monitor.class).forEach((name, monitor) -> {
			if (monitor.scope() == Monitor.Scope.TENANT && !permissions.isAdministrator())
				return;
			try {
				monitor.query().ifPresent(alert -> alerts.put(name, alert));
			} catch (RuntimeException re) {
				LOG.warn("Monitor {} failed.", name, re);
			}
		});
		return alerts;
	}
}
