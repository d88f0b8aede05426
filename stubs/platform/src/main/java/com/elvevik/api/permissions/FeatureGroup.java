/* Stand-in (web platform): the licence group a feature belongs to. */
package com.elvevik.api.permissions;

public enum FeatureGroup {
	FREE
}
