/*
 * Checks VariablesHelper by example. It covers sanitizing variable names and expanding $NAME and
 * ${NAME} references against a map. It also covers parsing a KEY=VALUE file, merging maps with
 * _append, _prepend, _replace and _word suffixes, and collecting the names a shell script
 * references. Files go in a JUnit temporary folder that the rule removes after each test.
 */
package fr.ac6.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VariablesHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text into a fresh temporary file, so the parsing tests read a real file.
	 */
	private File write(String content) throws Exception {
		File file = tmp.newFile();
		Files.writeString(file.toPath(), content);
		return file;
	}

	@Test
	public void testVarNames() {
		assertEquals("a_DOT_b_cP", VariablesHelper.getValidVarname("a.b-c+"));
		assertEquals("a_b", VariablesHelper.getValidVarname("a b"));
		assertEquals("${X}", VariablesHelper.getEvalVarName("X"));
	}

	@Test
	public void testEvalValueAndMapEnvp() {
		Map<String, String> map = new LinkedHashMap<>();
		map.put("SDK", "/opt/sdk");
		map.put("T", "${SDK}/bin");
		map.put("SELF", "$SELF:x");
		map.put("COST", "1$");
		map.put("A", "$AB");
		map.put("AB", "y");
		map.put("WIN", "C:\\sdk");
		// ${T} expands through SDK to /opt/sdk/bin, the unknown $U stays as written and $SELF
		// yields nothing here. The trailing dollar of 1$ is kept, $A expands to $AB and then to y,
		// and the backslash in C:\sdk survives.
		assertEquals("/opt/sdk/bin $U  1$ y C:\\sdk", VariablesHelper.evalValue("${T} $U $SELF ${COST} $A ${WIN}", map));
		// evalMapEnvp expands the values in place and hands back the very same map instance.
		assertSame(map, VariablesHelper.evalMapEnvp(map));
		assertEquals("/opt/sdk/bin", map.get("T"));
		assertEquals(":x", map.get("SELF"));
	}

	@Test
	public void testEvalValueAfterUnknownReference() {
		Map<String, String> map = Map.of("T", "${SDK}/bin", "SDK", "/opt/sdk", "P", "$HOME/${T}");
		// P holds the unknown $HOME before ${T}: the unknown reference is kept and the later one
		// still expands through T to SDK.
		assertEquals("$HOME//opt/sdk/bin", VariablesHelper.evalValue("${P}", map));
	}

	@Test
	public void testParseVariables() throws Exception {
		// Comment lines and a line without '=' are skipped, and leading spaces are dropped. Only
		// the first '=' splits, a trailing # note and the space before it are cut, and a repeated
		// key keeps its last value.
		File file = write("# A=no\nNOVALUE\n  A=x=y\nB=v # note\nC=1\nC=2\n");
		Map<String, String> expected = new HashMap<>(Map.of("A", "x=y", "B", "v", "C", "2"));
		assertEquals(expected, VariablesHelper.parseVariables(file));
	}

	@Test
	public void testEvalUnifiedMapVariables() {
		Map<String, String> first = Map.of("CC", "gcc", "CFLAGS", "-g", "PATH_prepend", "/opt/bin:",
				"LD_replace", "gold");
		Map<String, String> second = Map.of("CC", "clang", "CFLAGS_append", " -O2", "PATH", "/usr/bin", "LD", "ld");
		// CC from the second map overrides the first, and CFLAGS_append adds its text after
		// CFLAGS. PATH_prepend goes before the second map's PATH, LD_replace wins over the later
		// plain LD, and no suffixed key remains.
		Map<String, String> expected = Map.of("CC", "clang", "CFLAGS", "-g -O2", "PATH", "/opt/bin:/usr/bin",
				"LD", "gold");
		assertEquals(expected, VariablesHelper.evalUnifiedMapVariables(first, second));
	}

	@Test
	public void testWordExtensions() {
		Map<String, String> vars = Map.of("CFLAGS", "-g", "CFLAGS_append_word", "-O2", "LIBS", "-lm",
				"LIBS_prepend_word", "-L/opt");
		// The _word forms join with one space, putting -O2 after -g and -L/opt before -lm.
		assertEquals(Map.of("CFLAGS", "-g -O2", "LIBS", "-L/opt -lm"), VariablesHelper.evalUnifiedMapVariables(vars));
	}

	@Test
	public void testExtensionSuffixIsCutAtTheEnd() {
		// Only the trailing suffix is removed; an earlier _append or _replace inside the name
		// stays.
		assertEquals("X_append_Y", VariablesHelper.getVariableFromExtension("X_append_Y_append"));
		assertEquals("X_replace_Y", VariablesHelper.stripReplace("X_replace_Y_replace"));
	}

	@Test
	public void testGetScriptVariables() throws Exception {
		File script = write("#!/bin/bash\necho $FOO ${BAR} $(pwd) $$ $1\n");
		// $FOO, ${BAR} and positional $1 count, while $(pwd) and $$ give no name.
		assertEquals(Set.of("FOO", "BAR", "1"), VariablesHelper.getScriptVariables(script));
		// A script that does not exist yields an empty set rather than an exception.
		assertTrue(VariablesHelper.getScriptVariables(new File(tmp.getRoot(), "missing.sh")).isEmpty());
	}
}
