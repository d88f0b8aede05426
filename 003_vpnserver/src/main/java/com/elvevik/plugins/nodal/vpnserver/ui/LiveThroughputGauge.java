/*
 * Shared base for the live throughput dashboard widgets: a subclass supplies the gauge maximum and
 * the ordering of network summaries, and the final render method builds the markup from them.
 * Rendering adds the throughput scripts and stylesheet, and a gauge div whose data-speed holds
 * that maximum and whose id is the widget name. It also adds a table of at most five summary rows
 * for the current tenant, with empty total and speed cells. The amCharts xy and radar scripts are
 * requested for the chart.
 */
package com.elvevik.plugins.nodal.vpnserver.ui;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.BasicDashboardTypes;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.plugins.amcharts.AmChartsDashboardWidget;
import com.elvevik.plugins.amcharts.AmChartsTheme;
import com.elvevik.plugins.nodal.vpnserver.NetworkService;
import com.elvevik.plugins.nodal.vpnserver.NetworkStatsService;
import com.elvevik.plugins.nodal.vpnserver.NetworkStatsServiceImpl;
import com.elvevik.plugins.nodal.vpnserver.VPNConfiguration;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class LiveThroughputGauge extends AmChartsDashboardWidget {

	protected LiveThroughputGauge(String name) {
		super("networks", name, "fa-gauge-simple-high", 10, BasicDashboardTypes.SERVER_INFORMATION);
	}

	@Override
	protected final void onRenderWidget(Document document, Element element, Element accessories) {

		var vpnOptions = config.getObject(VPNConfiguration.class);

		PageHelper.appendHeadScript(document, "/app/content/js/vpn.js");
		PageHelper.appendHeadScript(document, "/app/content/js/throughput.js");
		PageHelper.appendStylesheet(document, "/app/content/css/throughput.css");

		Element graphEl = element.appendElement("div").addClass("throughput");
		graphEl.appendChild(new Element("div").attr("data-speed", String.valueOf(getMax(vpnOptions))).attr("id", getName()).addClass("w-100").addClass("throughput-gauge"));

		var tbl = element.appendElement("table").addClass("table").addClass("throughput-table").addClass("w-75").addClass("mt-5").addClass("mx-auto").attr("id", getName() + "Table");
		var thead = tbl.appendElement("thead");
		var theadTr = thead.appendElement("tr");
		var tenant = tenantService.getCurrentTenant();
		// The first column is labelled by tenant only for the system tenant when system-tenant VPN
		// is not allowed; in every other case it lists interfaces.
		if (tenant.isSystem() && (!tenant.isSystem() || !nodeAgentService.isSystemTenantVPNAllowed())) {
			theadTr.appendElement("th").attr("scope", "col").appendChild(Html.i18n("networks", "throughput.tenant"));
		} else {
			theadTr.appendElement("th").attr("scope", "col").appendChild(Html.i18n("networks", "throughput.iface"));
		}
		theadTr.appendElement("th").attr("scope", "col").appendChild(Html.i18n("networks", "throughput.total"));
		theadTr.appendElement("th").attr("scope", "col").appendChild(Html.i18n("networks", "throughput.speed"));

		var tbody = tbl.appendElement("tbody");
		// Entries are sorted by the subclass comparator and cut to five before the "*" key is
		// skipped, so a "*" entry takes one of the five places and leaves four rows.
		for (var entry : networkStatsService.summaries(tenant).entrySet().stream().sorted(createComparator()).limit(5).toList()) {
			if(entry.getKey().equals("*"))
				continue;
			// Each row can be found by data-iface and by the id iface-<key>; its total and speed
			// cells are left empty.
			var row = tbody.appendElement("tr").attr("data-iface", entry.getKey());
			row.attr("id", "iface-" + entry.getKey());
			var nameCol = row.appendElement("th").attr("scope", "row").addClass("summary-name");
			nameCol.text(entry.getKey());

			row.appendElement("td").addClass("summary-total");
			row.appendElement("td").addClass("summary-speed");

		}

	}

	/**
	 * Its order decides which summaries survive limit(5) in the table.
	 */
	protected abstract Comparator<? super Map.Entry<String, NetworkStatsServiceImpl.NetworkSummary>> createComparator();

	@Override
	protected final void onResolveScripts(AmChartsTheme theme, Set<String> scripts) {
		scripts.add("/app/content/amcharts5/xy.js");
		scripts.add("/app/content/amcharts5/radar.js");
	}

	protected abstract long getMax(VPNConfiguration vpnOptions);

	@Override
	public final boolean wantsDisplay() {
		try {
			permissionService.assertAdministrator();

			boolean systenant = tenantService.isSystemTenant();
			// Shown to administrators when at least one network exists, or for the system tenant
			// when system-tenant VPN is not allowed. A failed administrator check hides it.
			return networkService.countTable() > 0 || (systenant && !nodeAgentService.isSystemTenantVPNAllowed());
		} catch (AccessDeniedException e) {
			return false;
		}
	}

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private NetworkStatsService networkStatsService;

	@Autowired
	private VPNNodeAgentService nodeAgentService;

	@Autowired
	private NetworkService networkService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private SingletonObjectDatabase<VPNConfiguration> config;

}
