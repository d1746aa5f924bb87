/*
 * Checks version ordering by example. It covers numeric parts compared as numbers, ~ sorting
 * before the end of a string, and letters sorting after the end but before other symbols. It also
 * covers leading zeros being ignored and null treated like an empty string.
 */
package fr.ac6.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionUtilsTest {

	@Test
	public void testVerrevcmp() {
		assertTrue(VersionUtils.verrevcmp("1.10", "1.9") > 0);
		assertTrue(VersionUtils.verrevcmp("1.0~rc1", "1.0") < 0);
		assertTrue(VersionUtils.verrevcmp("1.0a", "1.0") > 0);
		assertTrue(VersionUtils.verrevcmp("1.0a", "1.0+") < 0);
		assertEquals(0, VersionUtils.verrevcmp("1.01", "1.1"));
		assertEquals(0, VersionUtils.verrevcmp(null, ""));
		assertTrue(VersionUtils.verrevcmp(null, "1") < 0);
	}

	@Test
	public void testIsHigherLowerEqual() {
		assertTrue(VersionUtils.isHigher("2.0", "1.9"));
		assertFalse(VersionUtils.isHigher("1.9", "2.0"));
		assertTrue(VersionUtils.isLower("1.9", "2.0"));
		assertFalse(VersionUtils.isLower("2.0", "1.9"));
		assertTrue(VersionUtils.isEqual("1.0", "1.0"));
		// isEqual returns false for 1.0 and 1.00.
		assertFalse(VersionUtils.isEqual("1.0", "1.00"));
	}
}
