/*
 * Browser tests of InteractiveTranscript.html, configured only by a history token that names the
 * audio, the title, the embedded mode and two transcripts, each with its own font size, family and
 * line height. The tests check the side-by-side layout and fonts, the player buttons and time
 * display, the settings dialog rewriting the token, and embedded mode.
 */
package com.calrivik.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

public class InteractiveTranscriptIT extends BrowserTest {
	/**
	 * Keys with a 2 suffix set the second transcript; f2 gives its 16px font.
	 */
	static final String TOKEN = "a:=" + LIB + "garden.wav,n:=Tea,e:=false,t:=" + LIB + "garden.trs,f:=22,ff:=Georgia,l:=200%,t2:="
			+ LIB + "cafe.trs,f2:=16,ff2:=Arial,l2:=150%";
	/**
	 * % must be sent as %25 in the hash; token() decodes it back to 200%.
	 */
	static final String PAGE = APP + "InteractiveTranscript.html#" + TOKEN.replace("%", "%25");

	static WebElement turnOf(String fragment) {
		return byText(fragment).findElement(By.xpath(".."));
	}

	static long column(String fragment) {
		// Column index of the cell holding the fragment; the two transcripts sit in columns 0 and
		// 2.
		return (Long) js("return arguments[0].closest('td').cellIndex", byText(fragment));
	}

	static String timeDisplay() {
		return driver.findElement(By.xpath("//div[@class='gwt-Label'][starts-with(., 'time=') or starts-with(., '0:')]")).getText();
	}

	@Test
	public void showsTwoTranscriptsSideBySideWithTheirFonts() {
		open(PAGE);
		assertEquals(0, column("Good morning, Bob."));
		assertEquals(2, column("A café crème, please."));
		waitUntil("the first transcript's font", () -> turnOf("Good morning, Bob.").getCssValue("font-size").equals("22px"));
		assertEquals("Georgia", turnOf("Good morning, Bob.").getCssValue("font-family"));
		// 44px is 22px at a line height of 200%.
		assertEquals("44px", turnOf("Good morning, Bob.").getCssValue("line-height"));
		assertEquals("16px", turnOf("A café crème, please.").getCssValue("font-size"));
		assertEquals("Arial", turnOf("A café crème, please.").getCssValue("font-family"));
		// 24px is 16px at 150%.
		assertEquals("24px", turnOf("A café crème, please.").getCssValue("line-height"));
		assertEquals("Interactive Transcript - Tea", driver.getTitle());
	}

	@Test
	public void playerControlsDriveTheAudioAndTheTimeDisplay() {
		open(PAGE);
		byText("Play").click();
		waitUntil("playing", () -> !audioPaused() && audioSeconds() > 0.5);
		// Matches 1.00 to 9.99 seconds, so the display must have counted past a second.
		waitUntil("time display counts", () -> timeDisplay().matches("time=0:00:0[1-9]\\.\\d\\d"));
		byText("Pause").click();
		waitUntil("paused", () -> audioPaused());
		byText("Stop").click();
		waitUntil("stopped at 0", () -> audioSeconds() == 0 && timeDisplay().equals("time=0:00:00.00"));

		byText("So they are.").click();
		waitUntil("fragment plays", () -> !audioPaused() && audioSeconds() >= 4.0 && isHighlighted("So they are."));
		pressKey("k");
		waitUntil("K: next fragment", () -> audioSeconds() >= 5.5 && isHighlighted("Let us sit \"here\"."));
	}

	@Test
	public void settingsDialogAppliesANewToken() {
		open(PAGE);
		byText("Settings Dialog").click();
		List<WebElement> boxes = driver.findElements(By.cssSelector("input.gwt-TextBox"));
		// The boxes hold the audio URL, both transcript URLs and the title, then size, family and
		// line height for each transcript.
		assertEquals(List.of(LIB + "garden.wav", LIB + "garden.trs", LIB + "cafe.trs", "Tea", "22", "Georgia", "200%", "16", "Arial",
				"150%"), boxes.stream().map(b -> b.getAttribute("value")).toList());
		boxes.get(0).clear();
		boxes.get(0).sendKeys(LIB + "beijing.wav");
		boxes.get(1).clear();
		boxes.get(1).sendKeys(LIB + "beijing.trs");
		boxes.get(3).clear();
		boxes.get(3).sendKeys("Chat");
		// Box 7 is the second transcript's font size.
		boxes.get(7).clear();
		boxes.get(7).sendKeys("30");
		byText("Apply Settings").click();

		assertEquals("a:=" + LIB + "beijing.wav,n:=Chat,e:=false,t:=" + LIB + "beijing.trs,f:=22,ff:=Georgia,l:=200%,t2:="
				+ LIB + "cafe.trs,f2:=30,ff2:=Arial,l2:=150%", token());
		assertEquals(0, column("我们去喝茶吧。"));
		assertEquals(List.of("王明: 你好，李华。", "李华: 你好！我们去喝茶吧。", "downloadable source files: text audio"),
				js("return Array.from(arguments[0].rows, r => r.cells[0].innerText.replace(/\\s+/g, ' ').trim()).filter(t => t)", find("#flowTranscript")));
		byText("Chat");
		assertEquals("Interactive Transcript - Chat", driver.getTitle());
		assertEquals(LIB + "beijing.wav", find("audio").getAttribute("src"));
		// The second transcript keeps cafe.trs and now uses the new 30px size.
		assertEquals("30px", turnOf("A café crème, please.").getCssValue("font-size"));
	}

	@Test
	public void embeddedModeShowsOnlyThePlayer() {
		open(PAGE.replace("e:=false", "e:=true"));
		byText("Good morning, Bob.");
		find("audio");
		// Embedded mode hides all buttons, while the transcript and the audio element still show.
		assertTrue(driver.findElements(By.tagName("button")).isEmpty());
	}
}
