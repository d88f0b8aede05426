/* Stand-in (platform's dashboard plug-in): /app/ui/dashboard shows each dashboard widget whose wantsDisplay() is true,
 * in weight order with those placed EXPANDED_BOTTOM last, each as a section with its title, toolbar and content, and
 * loads the scripts the widgets ask for. The chart library's own scripts are the chart plug-in's and are not served here. */
package com.elvevik.platform;

import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.ui.PageController;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.plugins.amcharts.AmChartsDashboardWidget;
import com.elvevik.plugins.amcharts.AmChartsTheme;
import com.elvevik.plugins.dashboard.WidgetPlacement;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Comparator;
import java.util.LinkedHashSet;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class Dashboard {

	private static final AmChartsTheme THEME = new AmChartsTheme() {
	};

	@Autowired
	private ApplicationContext context;

	@Autowired
	private PageController pages;

	@GetMapping("/app/ui/dashboard")
	@AuthenticatedContext(user = true)
	public void dashboard(HttpServletRequest request, HttpServletResponse response) throws IOException {
		var document = Document.createShell("");
		document.head().appendElement("title").text("Dashboard");
		var main = document.body().appendElement("main");
		main.appendElement("h1").text("Dashboard");
		var scripts = new LinkedHashSet<String>();
		context.getBeansOfType(AmChartsDashboardWidget.class).values().stream().filter(AmChartsDashboardWidget::wantsDisplay)
				.sorted(Comparator.comparing((AmChartsDashboardWidget w) -> w.getPlacement() == WidgetPlacement.EXPANDED_BOTTOM)
						.thenComparingInt(AmChartsDashboardWidget::getWeight))
				.forEach(widget -> {
					var section = main.appendElement("section").addClass("widget").attr("id", "widget-" + widget.getName()).attr("jad:bundle", widget.getBundle());
					var title = section.appendElement("h2");
					title.appendElement("i").addClass(widget.getIconGroup()).addClass(widget.getIcon());
					title.appendElement("span").attr("jad:i18n", widget.getName() + ".name");
					var toolbar = section.appendElement("div").addClass("widget-toolbar");
					widget.render(document, section.appendElement("div").addClass("widget-content"), toolbar, THEME, scripts);
				});
		if (main.select("section.widget").isEmpty())
			main.appendElement("p").attr("id", "noWidgets").text("Nothing to show.");
		scripts.forEach(script -> PageHelper.appendHeadScript(document, script));
		pages.send(document, request, response);
	}
}
