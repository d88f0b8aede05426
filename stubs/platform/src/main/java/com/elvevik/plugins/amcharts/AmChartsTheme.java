/* Stand-in (platform's chart plug-in): the chart theme of the page. */
package com.elvevik.plugins.amcharts;

public interface AmChartsTheme {
}
