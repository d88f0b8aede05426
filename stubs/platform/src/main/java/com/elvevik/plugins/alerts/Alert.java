/* Stand-in (platform's alerts plug-in): an alert a monitor raises, with its actions. */
package com.elvevik.plugins.alerts;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an alert's type, text key and bundle, icon, text arguments, dismissal rule and actions;
 * Builder gathers the same fields, and build() makes the record with an unmodifiable copy of the
 * actions.
 */
public record Alert(AlertType type, String resourceKey, String bundle, String icon, String[] contentArguments,
		Dismission dismission, List<AlertAction> actions) {

	public enum Dismission {
		/** Dismissed until the server restarts. */
		RESTART,
		NEVER
	}

	/** What an action does; it may throw a redirect. */
	@FunctionalInterface
	public interface Action {
		void run() throws Exception;
	}

	public record AlertAction(String resourceKey, String icon, Action action, String cssClass) {
	}

	public static final class Builder {

		private AlertType type;
		private String resourceKey;
		private String bundle;
		private String icon;
		private String[] contentArguments = new String[0];
		private Dismission dismission;
		private final List<AlertAction> actions = new ArrayList<>();

		public Builder type(AlertType type) {
			this.type = type;
			return this;
		}

		public Builder resourceKey(String resourceKey) {
			this.resourceKey = resourceKey;
			return this;
		}

		public Builder bundle(String bundle) {
			this.bundle = bundle;
			return this;
		}

		public Builder icon(String icon) {
			this.icon = icon;
			return this;
		}

		public Builder contentArguments(String... contentArguments) {
			this.contentArguments = contentArguments;
			return this;
		}

		public Builder dismission(Dismission dismission) {
			this.dismission = dismission;
			return this;
		}

		public Builder action(String resourceKey, String icon, Action action, String cssClass) {
			actions.add(new AlertAction(resourceKey, icon, action, cssClass));
			return this;
		}

		public Alert build() {
			return new Alert(type, resourceKey, bundle, icon, contentArguments, dismission, List.copyOf(actions));
		}
	}
}
