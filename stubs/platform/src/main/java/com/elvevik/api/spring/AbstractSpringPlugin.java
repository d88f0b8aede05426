/* Stand-in (web platform): the base of a plug-in whose beans join the platform's Spring context. */
package com.elvevik.api.spring;

import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

public abstract class AbstractSpringPlugin extends Plugin {

	protected AbstractSpringPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}
}
