/* Stand-in (platform's alerts plug-in): the kinds of alerts. */
package com.elvevik.plugins.alerts;

public enum AlertType {
	WARNING, SETUP, DOWNLOAD
}
