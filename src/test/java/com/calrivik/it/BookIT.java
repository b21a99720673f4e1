/*
 * Browser tests of the book reader page, Book.html, whose history token names the book's XML after
 * b:= and the chapter after c:=. Each test loads the page through BrowserTest.open, then reads
 * titles, chapter links, transcript fragments, audio state and the token through the shared static
 * driver. Asynchronous changes such as audio position, highlighting or a new token are awaited
 * with waitUntil rather than asserted at once. One test serves its own book from a local
 * HttpServer and stops it in a finally block, so the port is freed even when an assertion fails.
 */
package com.calrivik.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

import com.sun.net.httpserver.HttpServer;

public class BookIT extends BrowserTest {
	/** The transcript's text fragments, without speaker labels, Previous/Next and download links. */
	static final String FRAGMENTS = "#transcriptAreaHolder td > div:not(.prevNextLinks):not(.transcriptAudioSources) > span:not(.speakerLabel):not(.gwt-InlineHTML)";

	/**
	 * Has no c:= entry, so the page chooses the chapter itself; opensTheBookWithItsFirstChapter
	 * expects The Garden.
	 */
	static final String BOOK = APP + "Book.html#b:=" + LIB + "book.xml";

	/**
	 * Does not wait for the elements, so each caller first waits with find on the same container;
	 * getAttribute("href") gives resolved URLs, which is why the expected values are full URLs.
	 */
	static List<String> links(String css) {
		return driver.findElements(By.cssSelector(css + " a")).stream().map(a -> a.getAttribute("href")).toList();
	}

	/**
	 * Only the first selected link with non-empty visible text counts; gives null when there is
	 * none.
	 */
	static String selectedChapter() {
		return texts(".chapterLinkSelected").stream().filter(t -> !t.isEmpty()).findFirst().orElse(null);
	}

	@Test
	public void opensTheBookWithItsFirstChapter() {
		open(BOOK);
		assertEquals("Sample Stories", find("#bookTitle").getText());
		assertEquals("by Ann Example", find("#bookAuthor").getText());
		assertEquals("source: text, audio", find("#sourceLinks").getText());
		// The audio source link points at the library folder itself, not at a single file.
		assertEquals(List.of(LIB + "book.xml", LIB), links("#sourceLinks"));
		assertEquals("Part One\nThe Garden\nThe Cafe\nBeijing", find("#chapterLinks").getText());
		assertEquals("The Garden", selectedChapter());
		assertEquals("The Garden", find(".transcriptTitle").getText());
		assertEquals("Sample Stories - northwind Reader", driver.getTitle());
		assertEquals(LIB + "garden.wav", find("audio").getAttribute("src"));
	}

	@Test
	public void readsAChapterAsParsedFromItsTranscript() {
		open(BOOK + ",c:=0");
		assertEquals(List.of("The Garden", "Good morning, Bob.", "The roses & tulips are out.", "So they are.",
				"Let us sit \"here\"."), texts(FRAGMENTS));
		assertEquals(List.of("Alice:", "Bob:"), texts(".speakerLabel"));
		assertEquals(LIB + "picture.png", find(".trsImg").getAttribute("src"));
		assertEquals("Previous | Next", find(".prevNextLinks").getText());
		assertEquals(1, links(".prevNextLinks").size()); // Previous is plain text at the first chapter
		assertEquals("downloadable source files: text audio", find(".transcriptAudioSources").getText());
		assertEquals(List.of(LIB + "garden.trs", LIB + "garden.wav"), links(".transcriptAudioSources"));
		// The speaker label's parent is the turn element, and the book's font settings show in its
		// computed CSS.
		WebElement turn = find(".speakerLabel").findElement(By.xpath(".."));
		// Waits because the font may be applied after the first fragments appear.
		waitUntil("the book's font size", () -> turn.getCssValue("font-size").equals("20px"));
		assertEquals("Georgia, serif", turn.getCssValue("font-family"));
		// 32px is 1.6 times the 20px font size.
		assertEquals("32px", turn.getCssValue("line-height"));
	}

	@Test
	public void changesChapterThroughTheHistoryToken() {
		open(BOOK + ",c:=0");
		byText("The Cafe").click();
		// Chapters count from 0, so The Cafe, the second chapter, is c:=1.
		waitUntil("token of chapter 1", () -> token().equals("b:=" + LIB + "book.xml,c:=1"));
		byText("A café crème, please."); // an ISO-8859-1 transcript
		assertEquals("The Cafe", selectedChapter());
		assertEquals(LIB + "cafe.wav", find("audio").getAttribute("src"));
		byText("Next").click();
		byText("我们去喝茶吧。");
		// Back restores the c:=1 token, and the page must show chapter 1 again.
		driver.navigate().back();
		byText("A café crème, please.");
		assertEquals("b:=" + LIB + "book.xml,c:=1", token());

		// Sets the hash from script; with three chapters (0 to 2), c:=7 is out of range and gives
		// an alert.
		js("location.hash = arguments[0]", "b:=" + LIB + "book.xml,c:=7");
		assertEquals("'7' not a valid chapter.", alertText());
	}

	@Test
	public void lastChapterHasNextAsPlainText() {
		// c:=2 is the last chapter, so only Previous is a link.
		open(BOOK + ",c:=2");
		assertEquals("Previous | Next", find(".prevNextLinks").getText());
		assertEquals(1, links(".prevNextLinks").size());
		byText("Previous").click();
		waitUntil("token of chapter 1", () -> token().endsWith(",c:=1"));
	}

	@Test
	public void playsFromAClickedFragmentAndHighlightsWhatIsSpoken() {
		open(BOOK + ",c:=0");
		byText("So they are.").click();
		// Clicking a fragment seeks to its start, here 4 s, and plays.
		waitUntil("audio playing from 4 s", () -> !audioPaused() && audioSeconds() >= 4.0 && audioSeconds() < 5.0);
		// audioSeconds() < 5.4 is checked first, so the highlight must be seen before the next
		// Sync at 5.5 s.
		waitUntil("highlight between the Syncs at 4 and 5.5 s", () -> audioSeconds() < 5.4 && isHighlighted("So they are."));
		waitUntil("highlight follows the audio", () -> isHighlighted("Let us sit \"here\".") && !isHighlighted("So they are."));

		new Actions(driver).moveToElement(byText("Good morning, Bob.")).perform();
		assertTrue(byText("Good morning, Bob.").getAttribute("class").contains("highlightMouseover"));
	}

	/**
	 * Waits until the fragment is highlighted, so the d key acts on it, then reads and accepts the
	 * alert.
	 */
	static String translationPopupFor(String fragment) {
		byText(fragment).click();
		waitUntil("playing " + fragment, () -> isHighlighted(fragment));
		pressKey("d");
		return alertText();
	}

	@Test
	public void hotKeysStepThroughTheFragments() {
		open(BOOK + ",c:=0");
		// Translation.translate answers the text unchanged, so both parts of the popup hold the
		// same sentence.
		assertEquals("(ENGLISH):\n\nSo they are. \n\n\n(ENGLISH):\n\nSo they are. ", translationPopupFor("So they are."));
		pressKey("k");
		waitUntil("K: next fragment", () -> audioSeconds() >= 5.5 && isHighlighted("Let us sit \"here\"."));
		pressKey("j");
		waitUntil("J: previous fragment", () -> audioSeconds() < 5.5 && isHighlighted("So they are."));
		// Lets playback pass 4.6 s, so the T key's jump back below 4.5 s can be told apart.
		waitUntil("playing on", () -> audioSeconds() > 4.6);
		pressKey("t");
		waitUntil("T: repeats the fragment", () -> audioSeconds() < 4.5);
		pressKey("s");
		waitUntil("S: pauses", () -> audioPaused());
		pressKey("s");
		waitUntil("S: plays", () -> !audioPaused());

		open(BOOK + ",c:=2");
		// Han characters make Translation.detect answer CHINESE_SIMPLIFIED for the source.
		assertEquals("(CHINESE_SIMPLIFIED):\n\n我们去喝茶吧。\n\n\n(ENGLISH):\n\n我们去喝茶吧。", translationPopupFor("我们去喝茶吧。"));
	}

	@Test
	public void alertsWhenABookCannotBeFetched() {
		open(APP + "Book.html#b:=" + LIB + "missing.xml");
		assertTrue(alertText().startsWith("Status code 404 returned, when fetching content from URL " + LIB + "missing.xml"));
	}

	@Test
	public void readsABookWithoutFontSettingsOrSources() throws Exception {
		// No font attributes and no source links; a section sits between two chapters.
		String xml = "<book title='Plain' author='Nobody'>"
				+ "<chapter title='One' trsUrl='" + LIB + "garden.trs' audioUrl='" + LIB + "garden.wav'/>"
				+ "<section title='Middle'/>"
				+ "<chapter title='Two' trsUrl='" + LIB + "cafe.trs' audioUrl='" + LIB + "cafe.wav'/></book>";
		// serve answers 404 to any other query, so a dropped or shortened query makes the book
		// fail to load.
		HttpServer server = serve("/plain.xml", "v=1&lang=en", xml);
		try {
			String url = urlOf(server, "/plain.xml?v=1&lang=en"); // the fetcher gets the whole query of the book's URL
			open(APP + "Book.html#b:=" + url);
			assertEquals("One\nMiddle\nTwo", find("#chapterLinks").getText());
			// Uses findElement, not find, since an empty element may not count as visible.
			assertEquals("", driver.findElement(By.id("sourceLinks")).getText());
			WebElement turn = find(".speakerLabel").findElement(By.xpath(".."));
			waitUntil("default font size", () -> turn.getCssValue("font-size").equals("18px"));
			// 31.5px is 1.75 times the default 18px.
			assertEquals("31.5px", turn.getCssValue("line-height"));
			byText("Two").click();
			// The section takes no number, so chapter Two is still c:=1.
			waitUntil("chapters numbered from 0", () -> token().equals("b:=" + url + ",c:=1"));
			byText("A café crème, please.");
		} finally {
			server.stop(0);
		}
	}
}
