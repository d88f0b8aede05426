/*
 * Stand-in (elevation library): made with or without an elevator; nothing calls on it to run a
 * command, so neither is kept.
 */
package com.sshtools.liftlib.commands;

import com.sshtools.liftlib.Elevator;

public class ElevatableSystemCommands implements SystemCommands {

	public ElevatableSystemCommands() {
	}

	public ElevatableSystemCommands(Elevator elevator) {
	}
}
