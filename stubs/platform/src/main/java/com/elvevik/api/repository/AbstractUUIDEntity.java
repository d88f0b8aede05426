/* Stand-in (web platform): the base of stored objects; two copies of one stored object are equal. */
package com.elvevik.api.repository;

import com.elvevik.api.entity.AbstractObject;

import java.util.Objects;

public abstract class AbstractUUIDEntity extends AbstractObject implements UUIDEntity {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		return obj != null && getClass() == obj.getClass() && getUuid() != null
				&& getUuid().equals(((AbstractUUIDEntity) obj).getUuid());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getUuid());
	}
}
