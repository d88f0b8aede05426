/* Stand-in (web platform): a role users hold. */
package com.elvevik.api.role;

import com.elvevik.api.repository.NamedDocument;
import com.elvevik.api.repository.UUIDEntity;

public interface Role extends UUIDEntity, NamedDocument {
}
