/*
 * Base for amCharts dashboard widgets that chart VPN traffic in the networks category. The
 * constructors default the icon and a weight of 100, and fix the server-information type and the
 * expanded-bottom placement. Rendering adds a chart container named after the widget and a toolbar
 * holding a time-span selector, an interface selector and a refresh link. wantsDisplay limits the
 * widget to administrators, and only when there is something to chart.
 */
package com.elvevik.plugins.nodal.vpnserver.ui;

import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.BasicDashboardTypes;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.api.ui.renderers.form.DropdownFormInput;
import com.elvevik.plugins.amcharts.AmChartsDashboardWidget;
import com.elvevik.plugins.dashboard.WidgetPlacement;
import com.elvevik.plugins.nodal.vpnserver.NetworkService;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class VPNChart extends AmChartsDashboardWidget {

	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private VPNNodeAgentService nodeAgentService;

	@Autowired
	private NetworkService networkService;
	
	@Autowired
	private TenantService tenantService;
	
	protected VPNChart(String name) {
		this(name, 100);
	}
	
	protected VPNChart(String name, int weight) {
		this(name, "fa-chart-line-up", weight);
	}
	
	protected VPNChart(String name, String icon, int weight) {
		super("networks", name, icon, weight, BasicDashboardTypes.SERVER_INFORMATION, WidgetPlacement.EXPANDED_BOTTOM);
	}
	
	@Override
	protected void onRenderWidget(Document document, Element content, Element toolbar) {
		
		// The container id is the widget name and its height class comes from the placement; for
		// example, EXPANDED_BOTTOM gives chart-height-expanded-bottom.
		content.appendChild(new Element("div").attr("id", getName()).addClass("w-100 chart-height-" + getPlacement().name().toLowerCase().replace('_',  '-')));
		
		PageHelper.appendHeadScript(document, "/app/content/amcharts5/xy.js");
		
		var toolbarGroup = Html.div("d-flex", "align-items-center");
		toolbar.appendChild(toolbarGroup);
		
		var leftGroup = Html.div("px-2");
		toolbarGroup.appendChild(leftGroup);
		
		var timeSpanDropdown = new DropdownFormInput("timeSpan", "timeSpan", "networks");
		timeSpanDropdown.disableDecoration();
		timeSpanDropdown.renderInput(leftGroup, "", false, new String[0]);
		// The values are spans in days, from 1 to 365, and 1 day is preselected.
		timeSpanDropdown.addI18nValue("1", "graph.days.1");
		timeSpanDropdown.addI18nValue("7", "graph.days.7");
		timeSpanDropdown.addI18nValue("14", "graph.days.14");
		timeSpanDropdown.addI18nValue("30", "graph.days.30");
		timeSpanDropdown.addI18nValue("60", "graph.days.60");
		timeSpanDropdown.addI18nValue("90", "graph.days.90");
		timeSpanDropdown.addI18nValue("365", "graph.days.365");
		timeSpanDropdown.setSelectedI18nValue("graph.days.1", "1");
		
		var middleGroup = Html.div("px-2");
		toolbarGroup.appendChild(middleGroup);
		
		var interfacesDropdown = new DropdownFormInput("interfaces", "interfaces", "networks");
		interfacesDropdown.disableDecoration();
		interfacesDropdown.renderInput(middleGroup, "", false, new String[0]);
		interfacesDropdown.addI18nValue("*", "graph.interfaces.summary");
		
		// On a system tenant where system-tenant VPN is not allowed, the selector lists every
		// non-system tenant by name; otherwise it lists each network by name.
		if(tenantService.isSystemTenant() && !nodeAgentService.isSystemTenantVPNAllowed()) {
			tenantService.streamAll().filter(ten -> !ten.isSystem()).forEach(ten -> 
				interfacesDropdown.addInputValue(ten.getName(), ten.getName())
			);					
		} else {
			networkService.streamAll().forEach(ns ->
				interfacesDropdown.addInputValue(ns.getName(), ns.getName())
			);
		}
		
		// The summary entry, with value *, is preselected.
		interfacesDropdown.setSelectedI18nValue("graph.interfaces.summary", "*");
		
		var rightGroup = Html.div("px-2");
		var refresh = Html.a("#").addClass("refresh-graph");
		rightGroup.appendChild(refresh);
		refresh.appendChild(Html.i(getIconGroup() +" fa-arrows-rotate"));
		
		toolbarGroup.appendChild(rightGroup);
	}
	
	@Override
	public final boolean wantsDisplay() {
		try {
			// For non-administrators assertAdministrator throws AccessDeniedException, which hides
			// the widget. Administrators see it when at least one network exists, or when on the
			// system tenant with system-tenant VPN not allowed.
			permissionService.assertAdministrator();
			var systenant = tenantService.isSystemTenant();
			return networkService.countTable() > 0 || (systenant && !nodeAgentService.isSystemTenantVPNAllowed());
		} catch (AccessDeniedException e) {
			return false;
		}
	}
}
