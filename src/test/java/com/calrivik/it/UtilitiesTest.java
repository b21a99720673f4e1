/*
 * Unit tests of Utilities: time formatting from milliseconds, and the parsing of a token into a
 * map.
 */
package com.calrivik.it;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.calrivik.it.client.utilities.Utilities;

public class UtilitiesTest {
	@Test
	public void formatsTimeAsHoursMinutesSecondsAndHundredths() {
		// 3625 ms is 3.625 s, shown as 03.62: hundredths are cut off, not rounded.
		assertEquals("0:00:03.62", Utilities.formatTimeDisplay(3625));
		assertEquals("1:02:03.45", Utilities.formatTimeDisplay(3723450));
	}

	@Test
	public void parsesAMapKeepingOnlyAssignedKeys() {
		// t2:= has an empty value and x has no :=, so neither gives an entry.
		assertEquals(Map.of("b", "http://h/b.xml", "c", "2"), Utilities.parseMapFromString("b:=http://h/b.xml,c:=2,t2:=,x", ",", ":="));
	}
}
