/*
 * Calls the app's fetcher endpoint, book/fetchXml, over plain HTTP without a browser, and checks
 * status and body. Content is passed through byte for byte, an upstream 404 is passed on, refused
 * or unresolvable hosts give 502, and a loopback address gives 403.
 */
package com.calrivik.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class FetcherIT {
	static HttpResponse<byte[]> fetch(String url) throws Exception {
		// The target URL is appended unencoded, which works only for URLs without & or spaces, as
		// here.
		URI uri = URI.create(BrowserTest.APP + "book/fetchXml?url=" + url);
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	@Test
	public void answersTheContentOfTheUrl() throws Exception {
		HttpResponse<byte[]> response = fetch(BrowserTest.LIB + "cafe.trs");
		assertEquals(200, response.statusCode());
		assertEquals("text/xml", response.headers().firstValue("Content-Type").get());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/library/cafe.trs")), response.body());
	}

	@Test
	public void answersAnErrorStatusWhenTheUrlCannotBeFetched() throws Exception {
		assertEquals(404, fetch(BrowserTest.LIB + "missing.xml").statusCode());
		// Nothing listens on port 1, so the connection is refused.
		assertEquals(502, fetch("http://localhost:1/refused.xml").statusCode());
		// The .invalid top-level domain never resolves.
		assertEquals(502, fetch("http://unknown.invalid/book.xml").statusCode());
	}

	@Test
	public void refusesAHostOnAnInternalAddressThatTheSettingDoesNotName() throws Exception {
		// The same file through host localhost answers 200 above, so only the host name localhost,
		// not the loopback address, is allowed.
		assertEquals(403, fetch("http://127.0.0.1:8080/library/cafe.trs").statusCode());
	}
}
