/* Stand-in (elevation library): the system commands a context hands out. Nothing here runs one. */
package com.sshtools.liftlib.commands;

public interface SystemCommands {
}
