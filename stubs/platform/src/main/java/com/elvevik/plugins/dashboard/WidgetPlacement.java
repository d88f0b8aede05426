/* Stand-in (platform's dashboard plug-in): where a widget sits on the dashboard. */
package com.elvevik.plugins.dashboard;

public enum WidgetPlacement {
	EXPANDED_BOTTOM
}
