/* Stand-in (web platform): the base of everything the platform stores, lists and audits. */
package com.elvevik.api.entity;

import java.io.Serializable;
import java.util.Date;

public abstract class AbstractObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uuid;
	private Date created = new Date();

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public abstract String getResourceKey();
}
