/*
 * Builds a page from two query parameters: a Flash-backed player for the "audio" URL is added
 * first, then the "trs" URL is fetched and its parsed content is added as a transcript table tied
 * to that player.
 */
package com.calrivik.it.client;

import com.allen_sauer.gwt.log.client.Log;
import com.bramosystems.oss.player.core.client.PluginNotFoundException;
import com.bramosystems.oss.player.core.client.ui.FlashMediaPlayer;
import com.calrivik.it.client.utilities.FetchFromURL;
import com.calrivik.it.client.utilities.ParseTRS;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;

/**
 * Example page for {@link TableTranscript}: TableTranscriptExample.html?trs=&lt;.trs URL&gt;&amp;audio=&lt;audio URL&gt;
 */
public class TableTranscriptExample implements EntryPoint {
	public void onModuleLoad() {
		Log.setUncaughtExceptionHandler();
		try {
			// Declared final so the fetch callback below can hand this same player to the
			// transcript table.
			final MyPlayer player = new MyPlayer(new FlashMediaPlayer(Window.Location.getParameter("audio"), false));
			RootPanel.get().add(player);
			FetchFromURL.withContentFromUrl(Window.Location.getParameter("trs"), new FetchFromURL.ContentFetchedCallback() {
				@Override
				public void withContent(String trsXml) {
					RootPanel.get().add(TableTranscript.makeTableTranscriptForContent(ParseTRS.trsToTranscriptContent(trsXml), player));
				}
			});
		} catch (PluginNotFoundException e) {
			// Reached when the player cannot be built; the transcript is then never fetched.
			Log.error("Unable to initialize Player.", e);
		}
	}
}
