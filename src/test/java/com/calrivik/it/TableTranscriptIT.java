package com.calrivik.it;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.openqa.selenium.By;
import org.junit.Test;

public class TableTranscriptIT extends BrowserTest {
	static boolean rowHighlighted(int row) {
		return driver.findElements(By.tagName("tr")).get(row).getCssValue("background-color").equals("rgba(173, 216, 230, 1)");
	}

	@Test
	public void playsFromAClickedRowAndHighlightsTheRowPlayed() {
		open(APP + "TableTranscriptExample.html?trs=" + LIB + "cafe.trs&audio=" + LIB + "cafe.wav");
		assertEquals(List.of("0:00:00.00", "A café crème, please.", "0:00:02.00", "Here you are.", "0:00:03.50", "Anything else?"),
				texts("td"));
		byText("Here you are.").click();
		waitUntil("audio plays from 2 s", () -> !audioPaused() && audioSeconds() >= 2.0 && audioSeconds() < 3.0);
		waitUntil("row 1 highlighted", () -> audioSeconds() < 3.4 && rowHighlighted(1) && !rowHighlighted(0));
		waitUntil("highlight follows the audio", () -> rowHighlighted(2) && !rowHighlighted(1));
	}
}
