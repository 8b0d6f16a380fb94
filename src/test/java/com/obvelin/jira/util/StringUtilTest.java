/*
 * Checks StringUtil's helpers for separator-delimited lists: contains and removeContain act only
 * on a whole entry between separators, and trim strips a token repeated at either end.
 */
package com.obvelin.jira.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Saved views keep their names in ';'-lists (GanttStateStore); calendars trim their day lists. */
public class StringUtilTest {

	@Test
	public void contextNameListsMatchAndDropWholeNamesOnly() {
		String names = "Q3;Default;Sprint 2;";
		assertTrue(StringUtil.contains(names, ";", "Default"));
		assertTrue(StringUtil.contains(names, ";", "Sprint 2"));
		// "Sprint" is only a prefix of the entry "Sprint 2", so it does not match.
		assertFalse(StringUtil.contains(names, ";", "Sprint"));
		assertFalse(StringUtil.contains(null, ";", "Default"));

		assertEquals("Q3;Sprint 2;", StringUtil.removeContain(names, ";", "Default"));
		assertEquals(names, StringUtil.removeContain(names, ";", "Sprint"));
		// Removing the only entry leaves an empty string, not a lone separator.
		assertEquals("", StringUtil.removeContain("Q3;", ";", "Q3"));
	}

	@Test
	public void trimStripsRepeatedTokensAtEachEnd() {
		assertEquals("1;2", StringUtil.trim("[1;2]", "[", "]"));
		// Both leading separators and the trailing one are stripped, while the inner ';' stays.
		assertEquals("1;2", StringUtil.trim(";;1;2;", ";"));
		assertEquals("7", StringUtil.trim("\"7\"", "\""));
		assertEquals("", StringUtil.trim("[]", "[", "]"));
		assertNull(StringUtil.trim(null, ";"));
	}
}
