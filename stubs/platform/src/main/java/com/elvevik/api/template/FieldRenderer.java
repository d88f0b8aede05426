/* Stand-in (web platform): how a form field is drawn. */
package com.elvevik.api.template;

public enum FieldRenderer {
	DEFAULT, CHECKBOX, RADIO_BUTTON, DROPDOWN_MENU, COLOR_CHOOSER
}
