/* Stand-in (web platform): the kinds of dashboard widgets. */
package com.elvevik.api.ui;

public enum BasicDashboardTypes {
	SERVER_INFORMATION
}
