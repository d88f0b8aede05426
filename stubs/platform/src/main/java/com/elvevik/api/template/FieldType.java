/* Stand-in (web platform): the type of a form field. */
package com.elvevik.api.template;

public enum FieldType {
	TEXT, TEXT_AREA, PASSWORD, BOOL, INTEGER, LONG, ENUM, TIME, OBJECT_REFERENCE, OBJECT_EMBEDDED
}
