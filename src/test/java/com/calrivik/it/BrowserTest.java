/*
 * Shared setup and helpers for the browser tests: one headless Chromium session is started before
 * each test class and quit after it, held in static fields that every helper uses. Helpers wait up
 * to 20 seconds for elements, alerts or any condition, read the page's audio element and history
 * token through JavaScript, and serve fixed bodies from a short-lived local HttpServer.
 */
package com.calrivik.it;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

import com.sun.net.httpserver.HttpServer;

/** Drives the pages served by Jetty (started around the integration tests) in headless Chromium. */
public abstract class BrowserTest {
	/**
	 * The app under test must already run on port 8080 of localhost; LIB is its folder of sample
	 * books, transcripts and audio.
	 */
	static final String APP = "http://localhost:8080/";
	static final String LIB = APP + "library/";

	/**
	 * Set in startBrowser and shared by every test of the class, so tests in one class run one
	 * after another in the same browser.
	 */
	static WebDriver driver;
	static WebDriverWait wait;

	@BeforeClass
	public static void startBrowser() {
		ChromeOptions options = new ChromeOptions();
		options.setBinary("/usr/bin/chromium");
		// The autoplay flag lets audio start from script and key presses without a real user
		// gesture, which the playback tests rely on.
		options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--autoplay-policy=no-user-gesture-required",
				"--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run",
				"--window-size=1200,900");
		driver = new ChromeDriver(new ChromeDriverService.Builder()
				.usingDriverExecutable(new File("/usr/bin/chromedriver")).build(), options);
		wait = new WebDriverWait(driver, Duration.ofSeconds(20));
	}

	@AfterClass
	public static void quitBrowser() {
		driver.quit();
	}

	/** Loads the page anew, also where only its history token differs from the page shown. */
	static void open(String url) {
		// Without this step, a URL that differs only in its hash would change location.hash
		// without reloading the page.
		driver.get("about:blank");
		driver.get(url);
	}

	static WebElement find(String css) {
		// Throws TimeoutException after 20 s if no matching element becomes visible.
		return wait.until(ExpectedConditions.visibilityOfElementLocated(By.cssSelector(css)));
	}

	/** The visible element whose own text is the given text. */
	static WebElement byText(String text) {
		// The text goes into a single-quoted XPath literal, so it must not contain a single quote;
		// double quotes are fine. Only the element's first text node is compared.
		By by = By.xpath("//*[normalize-space(text())='" + text + "']");
		return wait.until(ExpectedConditions.visibilityOfElementLocated(by));
	}

	static List<String> texts(String css) {
		// Waits for at least one match, then gives the text of each, in document order.
		wait.until(ExpectedConditions.presenceOfElementLocated(By.cssSelector(css)));
		return driver.findElements(By.cssSelector(css)).stream().map(WebElement::getText).toList();
	}

	static String alertText() {
		Alert alert = wait.until(ExpectedConditions.alertIsPresent());
		String text = alert.getText();
		// Accepting closes the alert, so later steps are not blocked by it.
		alert.accept();
		return text;
	}

	static Object js(String script, Object... args) {
		return ((JavascriptExecutor) driver).executeScript(script, args);
	}

	static double audioSeconds() {
		// Seconds, not milliseconds. Cast to Number because Selenium gives a whole value such as 0
		// as Long and any other as Double.
		return ((Number) js("return document.querySelector('audio').currentTime")).doubleValue();
	}

	static boolean audioPaused() {
		return (Boolean) js("return document.querySelector('audio').paused");
	}

	static void pressKey(String key) {
		new Actions(driver).sendKeys(key).perform();
	}

	static void waitUntil(String what, BooleanSupplier condition) {
		// Builds a new wait each time, so withMessage does not change the shared wait; the message
		// appears in the TimeoutException.
		new WebDriverWait(driver, Duration.ofSeconds(20)).withMessage(what).until(d -> condition.getAsBoolean());
	}

	static boolean isHighlighted(String fragment) {
		return byText(fragment).getAttribute("class").contains("highlightPlaying");
	}

	static String token() {
		// Drops the leading # and decodes, so %25 reads back as % and non-ASCII text compares as
		// written.
		return (String) js("return decodeURI(location.hash.substring(1))");
	}

	/** Serves the body at the path on a free port of localhost, to requests with the given query (null: none); others get 404. */
	static HttpServer serve(String path, String query, String body) throws IOException {
		// Port 0 binds a free port; urlOf reads it back.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext(path, exchange -> {
			// Objects.equals lets a null query match a request without one.
			byte[] bytes = Objects.equals(query, exchange.getRequestURI().getQuery()) ? body.getBytes(StandardCharsets.UTF_8) : null;
			// Length -1 sends a 404 without a body.
			exchange.sendResponseHeaders(bytes != null ? 200 : 404, bytes != null ? bytes.length : -1);
			if (bytes != null)
				exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String urlOf(HttpServer server, String pathAndQuery) {
		return "http://localhost:" + server.getAddress().getPort() + pathAndQuery;
	}
}
