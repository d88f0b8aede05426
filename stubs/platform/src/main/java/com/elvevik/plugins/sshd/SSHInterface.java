/* Stand-in (platform's SSH server plug-in): an SSH server the platform runs, stored as an object. */
package com.elvevik.plugins.sshd;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.repository.NamedDocument;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectField;
import com.sshtools.common.ssh.SecurityLevel;

public abstract class SSHInterface extends AbstractUUIDEntity implements NamedDocument {

	private static final long serialVersionUID = 1L;

	@ObjectField(type = FieldType.TEXT, nameField = true)
	private String name;

	@ObjectField(type = FieldType.TEXT)
	private String addressToBind;

	@ObjectField(type = FieldType.INTEGER)
	private int portToBind;

	@ObjectField(type = FieldType.ENUM)
	private SecurityLevel securityLevel;

	/** The factory extension that makes each connection's server context. */
	public abstract Class<? extends SSHInterfaceFactory<?, ?>> getInterfaceFactory();

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddressToBind() {
		return addressToBind;
	}

	public void setAddressToBind(String addressToBind) {
		this.addressToBind = addressToBind;
	}

	public int getPortToBind() {
		return portToBind;
	}

	public void setPortToBind(int portToBind) {
		this.portToBind = portToBind;
	}

	/** The port the server listens on; the stand-in binds the configured port as it is. */
	public int getActualPortToBind() {
		return portToBind;
	}

	public SecurityLevel getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(SecurityLevel securityLevel) {
		this.securityLevel = securityLevel;
	}
}
