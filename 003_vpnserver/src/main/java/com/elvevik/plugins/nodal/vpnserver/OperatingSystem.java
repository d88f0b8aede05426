/*
 * Operating systems a device may run; toIcon maps each to Font Awesome classes, with iOS and OSX
 * sharing the Apple icon.
 */
package com.elvevik.plugins.nodal.vpnserver;

public enum OperatingSystem {
	WINDOWS,
	LINUX,
	OSX,
	ANDROID,
	IOS,
	OTHER;

	public String toIcon() {
		switch(this) {
		case LINUX:
			return "fa-brands fa-linux";
		case WINDOWS:
			return "fa-brands fa-windows";
		case IOS:
		case OSX:
			return "fa-brands fa-apple";
		case ANDROID:
			return "fa-brands fa-android";
		default:
			return "fa-solid fa-laptop-mobile";
		}
	}
}
