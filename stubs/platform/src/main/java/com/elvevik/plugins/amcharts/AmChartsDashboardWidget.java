/* Stand-in (platform's chart plug-in): a dashboard widget drawn with the chart library. */
package com.elvevik.plugins.amcharts;

import com.elvevik.api.ui.BasicDashboardTypes;
import com.elvevik.plugins.dashboard.WidgetPlacement;

import java.util.Set;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.ExtensionPoint;

public abstract class AmChartsDashboardWidget implements ExtensionPoint {

	private final String bundle;
	private final String name;
	private final String icon;
	private final int weight;
	private final BasicDashboardTypes type;
	private final WidgetPlacement placement;

	protected AmChartsDashboardWidget(String bundle, String name, String icon, int weight, BasicDashboardTypes type) {
		this(bundle, name, icon, weight, type, null);
	}

	/** placement: null leaves it to the dashboard. */
	protected AmChartsDashboardWidget(String bundle, String name, String icon, int weight, BasicDashboardTypes type,
			WidgetPlacement placement) {
		this.bundle = bundle;
		this.name = name;
		this.icon = icon;
		this.weight = weight;
		this.type = type;
		this.placement = placement;
	}

	public String getBundle() {
		return bundle;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public int getWeight() {
		return weight;
	}

	public BasicDashboardTypes getType() {
		return type;
	}

	public WidgetPlacement getPlacement() {
		return placement;
	}

	/** The icon font group of the widget's icons. */
	public String getIconGroup() {
		return "fa-solid";
	}

	public abstract boolean wantsDisplay();

	/** What the dashboard calls: fills the widget's content and toolbar and adds the scripts it needs to the set. */
	public final void render(Document document, Element content, Element toolbar, AmChartsTheme theme, Set<String> scripts) {
		onRenderWidget(document, content, toolbar);
		onResolveScripts(theme, scripts);
	}

	/** Fills the widget's content and toolbar. */
	protected abstract void onRenderWidget(Document document, Element content, Element toolbar);

	/** Adds the chart scripts the widget needs beyond the library's core. */
	protected void onResolveScripts(AmChartsTheme theme, Set<String> scripts) {
	}
}
