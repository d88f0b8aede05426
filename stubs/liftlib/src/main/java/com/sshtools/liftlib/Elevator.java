/*
 * Stand-in (elevation library): holds the settings an elevated helper would be started with. No
 * helper is started; commands run with the privileges of this process.
 */
package com.sshtools.liftlib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

public final class Elevator {

	public enum ReauthorizationPolicy {
		NEVER, EVERY_TIME
	}

	@FunctionalInterface
	public interface RuntimePathProvider {
		void paths(List<String> libraryPath, List<String> modulePath, List<String> systemPath);
	}

	public final static class ElevatorBuilder {
		private ReauthorizationPolicy reauthorizationPolicy = ReauthorizationPolicy.EVERY_TIME;
		private Optional<String> password = Optional.empty();
		private Optional<Supplier<RPC>> rpc = Optional.empty();
		private List<RuntimePathProvider> pathProviders = new ArrayList<>();
		private boolean devMode;

		public ElevatorBuilder withReauthorizationPolicy(ReauthorizationPolicy reauthorizationPolicy) {
			this.reauthorizationPolicy = reauthorizationPolicy;
			return this;
		}

		public ElevatorBuilder withPasswordString(String password) {
			this.password = Optional.ofNullable(password);
			return this;
		}

		public ElevatorBuilder withRPC(Supplier<RPC> rpc) {
			this.rpc = Optional.of(rpc);
			return this;
		}

		public ElevatorBuilder withRuntimePathProviders(RuntimePathProvider... providers) {
			pathProviders.addAll(Arrays.asList(providers));
			return this;
		}

		public ElevatorBuilder withDevMode(boolean devMode) {
			this.devMode = devMode;
			return this;
		}

		public Elevator build() {
			return new Elevator(this);
		}
	}

	private final ElevatorBuilder bldr;

	private Elevator(ElevatorBuilder bldr) {
		this.bldr = bldr;
	}
}
