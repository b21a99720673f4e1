/*
 * Replacement for BST Player's FlashMediaPlayer: the Flash plugin no longer exists in browsers,
 * so this player hands the work on to GWT's HTML5 audio element, shown with its own controls.
 */
package com.bramosystems.oss.player.core.client.ui;

import com.bramosystems.oss.player.core.client.AbstractMediaPlayer;
import com.bramosystems.oss.player.core.client.PluginNotFoundException;
import com.bramosystems.oss.player.core.event.client.PlayStateEvent;
import com.bramosystems.oss.player.core.event.client.PlayStateEvent.State;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.MediaElement;
import com.google.gwt.media.client.Audio;

public class FlashMediaPlayer extends AbstractMediaPlayer {
	private final Audio audio;
	private boolean stopping = false;

	public FlashMediaPlayer(String mediaURL, boolean autoplay) throws PluginNotFoundException {
		audio = Audio.createIfSupported();
		if (audio == null) {
			throw new PluginNotFoundException();
		}
		audio.setControls(true);
		audio.setPreload(MediaElement.PRELOAD_AUTO);
		audio.setAutoplay(autoplay);
		listenToPlayState(audio.getElement());
		loadMedia(mediaURL);
		initWidget(audio);
	}

	private native void listenToPlayState(Element element) /*-{
		var self = this;
		var handler = $entry(function(event) {
			self.@com.bramosystems.oss.player.core.client.ui.FlashMediaPlayer::onMediaEvent(Ljava/lang/String;)(event.type);
		});
		element.addEventListener('play', handler, false);
		element.addEventListener('pause', handler, false);
		element.addEventListener('ended', handler, false);
	}-*/;

	private void onMediaEvent(String type) {
		if ("play".equals(type)) {
			fireEvent(new PlayStateEvent(State.Started));
		} else if ("pause".equals(type)) {
			fireEvent(new PlayStateEvent(stopping ? State.Stopped : State.Paused));
			stopping = false;
		} else {
			fireEvent(new PlayStateEvent(State.Finished));
		}
	}

	/** Nothing to release: the audio element goes with the widget. */
	@Override
	public void close() {
	}

	@Override
	public long getMediaDuration() {
		double seconds = audio.getDuration();
		return Double.isNaN(seconds) ? 0 : (long) (seconds * 1000);
	}

	@Override
	public double getPlayPosition() {
		return audio.getCurrentTime() * 1000;
	}

	@Override
	public double getVolume() {
		return audio.getVolume();
	}

	@Override
	public void loadMedia(String mediaURL) {
		audio.setSrc(mediaURL);
	}

	@Override
	public void pauseMedia() {
		audio.pause();
	}

	@Override
	public void playMedia() {
		audio.play();
	}

	@Override
	public void setPlayPosition(double position) {
		audio.setCurrentTime(position / 1000);
	}

	@Override
	public void setVolume(double volume) {
		audio.setVolume(volume);
	}

	/** There is no plugin log to show here: does nothing. */
	@Override
	public void showLogger(boolean show) {
	}

	@Override
	public void stopMedia() {
		if (audio.isPaused()) {
			fireEvent(new PlayStateEvent(State.Stopped));
		} else {
			stopping = true;
			audio.pause();
		}
		audio.setCurrentTime(0);
	}
}
