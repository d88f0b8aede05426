/* Stand-in (platform's SSH server plug-in): the stored SSH interfaces. */
package com.elvevik.plugins.sshd;

import com.elvevik.api.repository.UUIDObjectService;

public interface SSHInterfaceService extends UUIDObjectService<SSHInterface> {
}
