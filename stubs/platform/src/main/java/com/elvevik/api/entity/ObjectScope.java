/* Stand-in (web platform): whether objects of a type belong to a tenant or to the whole system. */
package com.elvevik.api.entity;

public enum ObjectScope {
	TENANT, GLOBAL
}
