/* Stand-in (platform's chart plug-in): adds the small usage charts to a table page. */
package com.elvevik.plugins.amcharts;

import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;

import java.io.FileNotFoundException;

import org.jsoup.nodes.Document;

public abstract class AmChartsMicroChartPageExtender implements HtmlPageExtender {

	private final String chartName;
	private final String uri;

	protected AmChartsMicroChartPageExtender(String chartName, String uri) {
		this.chartName = chartName;
		this.uri = uri;
	}

	@Override
	public boolean isExtending(Page page, String uri) {
		return this.uri.equals(uri);
	}

	/** Adds the chart plug-in's script that draws the page's micro usage charts of this chart name. */
	@Override
	public void processEnd(Document document, String uri, Page page) throws FileNotFoundException {
		document.body().appendElement("script").attr("src", "/app/content/amcharts/micro-charts.js").attr("data-chart", chartName);
	}
}
