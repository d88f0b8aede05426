/* Stand-in (web platform): the service of one stored object type. */
package com.elvevik.api.entity;

import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.repository.UUIDObjectService;

public interface AbstractUUIDObjectService<T extends UUIDEntity> extends UUIDObjectService<T> {
}
