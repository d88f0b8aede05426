/*
 * Stand-in (elevation library): commands run with ProcessBuilder under this process's own
 * privileges; an elevator, when given, is kept but nothing is elevated.
 */
package com.sshtools.liftlib.commands;

import com.sshtools.liftlib.Elevator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

public class ElevatableSystemCommands implements SystemCommands {

	private final Optional<Elevator> elevator;

	public ElevatableSystemCommands() {
		this.elevator = Optional.empty();
	}

	public ElevatableSystemCommands(Elevator elevator) {
		this.elevator = Optional.of(elevator);
	}

	@Override
	public int run(String... args) throws IOException {
		try {
			return new ProcessBuilder(args).inheritIO().start().waitFor();
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted.", ie);
		}
	}

	@Override
	public List<String> output(String... args) throws IOException {
		var proc = new ProcessBuilder(args).redirectErrorStream(true).start();
		var out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (proc.waitFor() != 0)
				throw new IOException(String.join(" ", args) + " failed. " + out);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted.", ie);
		}
		return out.lines().toList();
	}
}
