/*
 * Stand-in (elevation library): takes the settings an elevated helper would be started with and
 * keeps none of them, as no helper is started.
 */
package com.sshtools.liftlib;

import java.util.List;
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
		public ElevatorBuilder withReauthorizationPolicy(ReauthorizationPolicy reauthorizationPolicy) {
			return this;
		}

		public ElevatorBuilder withPasswordString(String password) {
			return this;
		}

		public ElevatorBuilder withRPC(Supplier<RPC> rpc) {
			return this;
		}

		public ElevatorBuilder withRuntimePathProviders(RuntimePathProvider... providers) {
			return this;
		}

		public ElevatorBuilder withDevMode(boolean devMode) {
			return this;
		}

		public Elevator build() {
			return new Elevator();
		}
	}

	private Elevator() {
	}
}
