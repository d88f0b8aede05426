/* Stand-in (web platform): a task the platform's scheduler runs. */
package com.elvevik.api.scheduler;

import java.io.Serializable;

public interface ScheduledTask extends Serializable {

	void execute() throws Exception;
}
