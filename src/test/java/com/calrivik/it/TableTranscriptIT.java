/*
 * Browser tests of TableTranscriptExample.html, which takes trs and audio as query parameters and
 * shows each Sync as a row with its start time and text. The tests check that clicking a row seeks
 * to its time and that the row highlight follows the audio, also before the first Sync.
 */
package com.calrivik.it;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.openqa.selenium.By;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class TableTranscriptIT extends BrowserTest {
	static boolean rowHighlighted(int row) {
		// rgba(173, 216, 230, 1) is the computed form of CSS lightblue; rows are counted over the
		// whole page.
		return driver.findElements(By.tagName("tr")).get(row).getCssValue("background-color").equals("rgba(173, 216, 230, 1)");
	}

	@Test
	public void playsFromAClickedRowAndHighlightsTheRowPlayed() {
		open(APP + "TableTranscriptExample.html?trs=" + LIB + "cafe.trs&audio=" + LIB + "cafe.wav");
		assertEquals(List.of("0:00:00.00", "A café crème, please.", "0:00:02.00", "Here you are.", "0:00:03.50", "Anything else?"),
				texts("td"));
		byText("Here you are.").click();
		waitUntil("audio plays from 2 s", () -> !audioPaused() && audioSeconds() >= 2.0 && audioSeconds() < 3.0);
		// The check below 3.4 s makes row 1 be seen highlighted before the next Sync at 3.5 s.
		waitUntil("row 1 highlighted", () -> audioSeconds() < 3.4 && rowHighlighted(1) && !rowHighlighted(0));
		waitUntil("highlight follows the audio", () -> rowHighlighted(2) && !rowHighlighted(1));
	}

	@Test
	public void highlightsTheFirstRowBeforeItsStart() throws Exception {
		// The first Sync is at 2 s, so the audio from 0 to 2 s falls before any row starts.
		HttpServer server = serve("/late.trs", null,
				"<Trans><Episode><Section><Turn><Sync time='2'/>Here you are.<Sync time='3.5'/>Anything else?</Turn></Section></Episode></Trans>");
		try {
			open(APP + "TableTranscriptExample.html?trs=" + urlOf(server, "/late.trs") + "&audio=" + LIB + "cafe.wav");
			byText("Anything else?").click();
			waitUntil("row 1 highlighted", () -> rowHighlighted(1));
			// Seeks before the first Sync to see which row is highlighted there.
			js("document.querySelector('audio').currentTime = 0");
			waitUntil("row 0 highlighted before 2 s", () -> rowHighlighted(0) && !rowHighlighted(1) && audioSeconds() < 2.0);
		} finally {
			server.stop(0);
		}
	}
}
