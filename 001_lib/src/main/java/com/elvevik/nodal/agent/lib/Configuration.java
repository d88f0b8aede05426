/*
 * Wraps a jini INISet for the agent's configuration file in one scope, validated against a bundled
 * schema, and hands out named sections of its single document. Each section accessor creates its
 * section if it is absent. Helpers derive the agent name, a qualified identity and the set of VPN
 * ports.
 */
package com.elvevik.nodal.agent.lib;

import com.sshtools.jini.INI;
import com.sshtools.jini.config.INISet;
import com.sshtools.jini.config.Monitor;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Configuration {

	public final static String CONFIG_DIR_NAME = "nodal-agent";
	public final static String AGENT_CONFIG_NAME = "agent";

	static Logger LOG = LoggerFactory.getLogger(Configuration.class);

	private final INISet iniSet;
	private final INI ini;

	public Configuration(INISet.Scope scope) {
		this(scope, null);
	}

	/**
	 * Reads and writes in the same scope. A non-null monitor is attached; with null, none is.
	 */
	public Configuration(INISet.Scope scope, Monitor monitor) {
		var bldr = new INISet.Builder(AGENT_CONFIG_NAME).withApp(CONFIG_DIR_NAME).withScopes(scope).withWriteScope(scope)
				.withSchema(Configuration.class, "Configuration.schema.ini");
		if (monitor != null)
			bldr.withMonitor(monitor);
		iniSet = bldr.build();
		ini = iniSet.document();
		LOG.info("Configuration in {}", iniSet.rootPathForScope(scope));
	}

	public String name() {
		return name(agent());
	}

	/**
	 * An empty or missing name is replaced by a six-character random id. That id is written back
	 * into the section, so later calls return the same value.
	 */
	public static String name(INI.Section agent) {
		var name = agent.getOr("name");

		if (name.isPresent() && name.get().length() > 0)
			return name.get();

		var genName = Ids.generateShortId();
		agent.put("name", genName);
		return genName;
	}

	public INI document() {
		return ini;
	}

	/**
	 * Joins name and username with an at sign and appends the tenant after a hash when present;
	 * name n1, username bob and tenant t give n1@bob#t.
	 */
	public String fqn() {
		var cloud = cloud();
		var un = name() + "@" + cloud.get("username");
		if (cloud.contains("tenant"))
			un += "#" + cloud.get("tenant");
		return un;
	}

	public INI.Section cloud() {
		return ini.obtainSection("cloud");
	}

	public INI.Section environment() {
		return ini.obtainSection("environment");
	}

	public INI.Section agent() {
		return ini.obtainSection("agent");
	}

	public INI.Section vpn() {
		return ini.obtainSection("vpn");
	}

	/**
	 * Always returns the global scope's app path, whatever scope this instance was built with.
	 */
	public Path dir() {
		return iniSet.appPathForScope(INISet.Scope.GLOBAL);
	}

	/**
	 * Merges every ports value in the vpn section, keeping first-seen order.
	 */
	public Set<Integer> ports() {
		var l = new LinkedHashSet<Integer>();
		for(var spec : vpn().getAll("ports")) {
			l.addAll(parsePorts(spec));
		}
		return l;
	}

	/**
	 * Splits on commas, then on a hyphen for ranges. "22,8000-8002" gives 22, 8000, 8001 and 8002
	 * in that order. Duplicates are kept once, a reversed range adds nothing, and text that is not
	 * a number throws NumberFormatException.
	 */
	public static Set<Integer> parsePorts(String spec) {
		var l = new LinkedHashSet<Integer>();
		for(var innerSpec : spec.split(Pattern.quote(","))) {
			var range = innerSpec.split("-");
			int start = Integer.parseInt(range[0]);
			if(range.length == 1)
				l.add(start);	
			else {
				int end = Integer.parseInt(range[1]);
				for( int i = start ; i <= end ; i++) {
					l.add(i);
				}
			}
		}
		return l;
	}
}
