/* Stand-in (elevation library): runs system commands. */
package com.sshtools.liftlib.commands;

import java.io.IOException;
import java.util.List;

public interface SystemCommands {

	/** Runs a command, returning its exit value; output goes to this process's output. */
	int run(String... args) throws IOException;

	/** Runs a command and returns its output lines; a failing command throws. */
	List<String> output(String... args) throws IOException;
}
