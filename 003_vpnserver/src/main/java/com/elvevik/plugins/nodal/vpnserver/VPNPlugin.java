/*
 * Plugin entry point that only passes the PF4J wrapper on to AbstractSpringPlugin.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.spring.AbstractSpringPlugin;

import org.pf4j.PluginWrapper;

public class VPNPlugin extends AbstractSpringPlugin {

	public VPNPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

}
