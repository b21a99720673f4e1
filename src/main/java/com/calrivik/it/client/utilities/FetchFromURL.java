/*
 * Fetches text for a URL by sending a GET to a relative server-side fetcher page, with the target
 * URL encoded as a query parameter, and hands the result back asynchronously through a
 * ContentFetchedCallback. withCachingContentFromUrl wraps the plain fetch and stores each
 * successful body in a shared static map keyed by URL, so later calls for that URL are answered
 * synchronously from memory. Send failures, transport errors and non-200 statuses are logged and
 * passed to the callback's onError.
 */
package com.calrivik.it.client.utilities;

import com.allen_sauer.gwt.log.client.Log;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetch content for URL via the server-side fetcher page.
 */
public class FetchFromURL {
	/**
	 * Callers must implement withContent; onError may be overridden, and otherwise reports the
	 * failure with a browser alert.
	 */
	public static abstract class ContentFetchedCallback {
		public abstract void withContent(String content);

		public void onError(String message) {
			Window.alert(message);
		}
	}

	/**
	 * Relative path, so the browser resolves it against the page's own location.
	 */
	final static String FETCHER_PAGE = "book/fetchXml";

	public static void withContentFromUrl(final String url,
			final ContentFetchedCallback callback) {
		// A null url returns at once and neither callback method is ever called.
		if (url != null) {
			Log.debug("going to load content from url: " + url);

			// Encoding the target URL keeps its own ? and & characters from being read as
			// parameters of the fetcher page.
			final RequestBuilder builder = new RequestBuilder(
					RequestBuilder.GET, FETCHER_PAGE + "?url="
							+ URL.encodeQueryString(url));

			final String errorMsg = "Encountered exception fetching content from URL "
					+ url;

			try {
				builder.sendRequest(null, new RequestCallback() {
					@Override
					public void onError(Request request, Throwable exception) {
						Log.error(errorMsg, exception);
						callback.onError(errorMsg);
					}

					@Override
					public void onResponseReceived(Request request,
							Response response) {
						// Only status 200 counts as success; any other code, including other 2xx
						// codes, goes to onError with the status code and status text.
						if (200 == response.getStatusCode()) {
							String result = response.getText();
							Log.debug("Succesfully fetched content from url; length="
									+ result.length());
							callback.withContent(result);
						} else {
							String msg = "Status code "
									+ response.getStatusCode()
									+ " returned, when fetching content from URL "
									+ url;
							msg += "\nStatus text: " + response.getStatusText();
							Log.error(msg);
							callback.onError(msg);
						}
					}
				});
			} catch (RequestException e) {
				Log.error(errorMsg, e);
				callback.onError(errorMsg);
			}
		}
	}

	/**
	 * Shared, unbounded cache of fetched bodies keyed by URL; this class only adds entries and
	 * never removes them.
	 */
	public static final Map<String, String> contentForUrl = new HashMap<String, String>();

	public static void withCachingContentFromUrl(final String url,
			final ContentFetchedCallback callback) {
		// Two calls for the same URL made before the first response arrives both miss here, so
		// both send a request.
		if (!contentForUrl.containsKey(url)) {
			withContentFromUrl(url, new ContentFetchedCallback() {
				@Override
				public void withContent(String content) {
					Log.debug("caching content from: " + url);
					contentForUrl.put(url, content);
					callback.withContent(content);
				}

				@Override
				public void onError(String msg) {
					callback.onError(msg);
				}
			});
		} else {
			String xml = contentForUrl.get(url);
			// If null was stored under this URL, neither callback method is called.
			if (xml != null) {
				Log.debug("using cached content from: " + url);
				callback.withContent(xml);
			}
		}
	}
}
