/* Stand-in (platform's SSH server plug-in): an SSH user name "device@user#tenant" in its parts. */
package com.elvevik.plugins.sshd;

public record UserSpec(String device, String username, String tenant) {

	public static final class Builder {

		private String spec;

		public Builder withSpec(String spec) {
			this.spec = spec;
			return this;
		}

		/** Parts that are missing are null: "user" has no device, "dev@user" no tenant. */
		public UserSpec build() {
			var at = spec.indexOf('@');
			var device = at == -1 ? null : spec.substring(0, at);
			var rest = spec.substring(at + 1);
			var hash = rest.lastIndexOf('#');
			return hash == -1 ? new UserSpec(device, rest, null)
					: new UserSpec(device, rest.substring(0, hash), rest.substring(hash + 1));
		}
	}
}
