/* Stand-in (web platform): extra options of a form field. */
package com.elvevik.api.template;

public enum FieldOptions {
	/** Shown on a wizard's review page even when hidden in the form. */
	SHOW_IN_WIZARD_SUMMARISE
}
