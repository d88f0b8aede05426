/*
 * Checks Configuration against a temporary user.home: the generated agent name, the fully
 * qualified name, port specifications, and the values the schema supplies when the file has none.
 */
package com.elvevik.nodal.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sshtools.jini.config.INISet.Scope;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {

	@TempDir
	Path home;

	@BeforeEach
	void setUp() {
		System.setProperty("user.home", home.toString());
	}

	@Test
	void nameIsGeneratedOnceAndKeptOnReopen() throws Exception {
		// A new configuration gets a six-character name. It is written to agent.ini and read back
		// unchanged on reopening.
		var name = new Configuration(Scope.USER).name();
		assertEquals(6, name.length());
		assertEquals(name, new Configuration(Scope.USER).name());
		var file = home.resolve(".config/nodal-agent/agent.ini");
		assertEquals(true, Files.readString(file).contains("name = " + name));
	}

	@Test
	void fqnWithAndWithoutTenant() {
		var cfg = new Configuration(Scope.USER);
		cfg.agent().put("name", "agent1");
		cfg.cloud().put("username", "alice");
		// fqn joins the name and username with @ and appends #tenant only once a tenant is set.
		assertEquals("agent1@alice", cfg.fqn());
		cfg.cloud().put("tenant", "acme");
		assertEquals("agent1@alice#acme", cfg.fqn());
	}

	@Test
	void portSpecs() {
		// parsePorts reads comma-separated ports and inclusive ranges, keeps first-seen order and
		// drops duplicates. A reversed range such as 10-5 gives nothing, and an empty spec throws
		// NumberFormatException.
		assertEquals(List.of(22, 8000, 8001, 8002), List.copyOf(Configuration.parsePorts("22,8000-8002")));
		assertEquals(List.of(), List.copyOf(Configuration.parsePorts("10-5")));
		assertEquals(List.of(5, 6, 7), List.copyOf(Configuration.parsePorts("5,6,5-7")));
		assertThrows(NumberFormatException.class, () -> Configuration.parsePorts(""));

		var cfg = new Configuration(Scope.USER);
		// ports() merges every value of the multi-valued ports key, so 22 given twice appears
		// once.
		cfg.vpn().put("ports", "22", "30-31", "22");
		assertEquals(List.of(22, 30, 31), List.copyOf(cfg.ports()));
	}

	@Test
	void schemaDefaultsAndMissingKeys() {
		var cfg = new Configuration(Scope.USER);
		// Keys missing from the file fall back to the schema: a root-url, tunnel-local-routes
		// false, a non-empty port list and no local interfaces.
		assertEquals("http://localhost:8080", cfg.cloud().get("root-url"));
		assertEquals(false, cfg.vpn().getBoolean("tunnel-local-routes"));
		assertNotEquals(0, cfg.ports().size());
		assertEquals(0, cfg.vpn().getAll("local-interfaces").length);
	}
}
