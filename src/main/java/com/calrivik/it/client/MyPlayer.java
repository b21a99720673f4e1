package com.calrivik.it.client;

import com.allen_sauer.gwt.log.client.Log;
import com.bramosystems.oss.player.core.client.AbstractMediaPlayer;
import com.bramosystems.oss.player.core.client.LoadException;
import com.bramosystems.oss.player.core.client.PlayException;
import com.bramosystems.oss.player.core.event.client.PlayStateEvent;
import com.bramosystems.oss.player.core.event.client.PlayStateHandler;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Timer;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps another media player and forwards every player call to it, adding play-state tracking and
 * position events. Position events come from this object's own handler manager, not from the
 * wrapped player.
 */
public class MyPlayer extends AbstractMediaPlayer {
	/**
	 * Carries the current playback position, as read periodically by a {@link Timer}.
	 */
	public static class PositionChangedEvent extends GwtEvent<PositionChangedHandler> {
		public static final Type<PositionChangedHandler> TYPE = new Type<PositionChangedHandler>();
		private final long playbackPositionMillis;

		public PositionChangedEvent(long playbackPositionMillis) {
			this.playbackPositionMillis = playbackPositionMillis;
		}

		public long getPlaybackPositionMillis() {
			return playbackPositionMillis;
		}

		@Override
		protected void dispatch(PositionChangedHandler handler) {
			handler.onPlaybackPositionChanged(this);
		}

		@Override
		public Type<PositionChangedHandler> getAssociatedType() {
			return TYPE;
		}
	}
	public interface PositionChangedHandler extends EventHandler {
		public abstract void onPlaybackPositionChanged(PositionChangedEvent event);
	}

	private final HandlerManager handlerManager = new HandlerManager(this);

	private final AbstractMediaPlayer player;
	/**
	 * Stays Stopped until the wrapped player reports its first state change.
	 */
	private PlayStateEvent.State playState = PlayStateEvent.State.Stopped;
	private final List<Timer> timers = new ArrayList<>();

	public MyPlayer(AbstractMediaPlayer player) {
		this.player = player;
		// Registered before the play-state tracker below, so both handlers sit on the wrapped
		// player in that order.
		addPlaybackPositionMonitor(50);

		player.addPlayStateHandler(new PlayStateHandler() {
			public void onPlayStateChanged(PlayStateEvent event) {
				playState = event.getPlayState();
			}
		});

		// The wrapped player becomes this composite's widget, so attach and detach reach it
		// through this wrapper.
		initWidget(player);
	}

	/**
	 *  Adds a position change monitor which invokes {@link PositionChangedHandler#onPlaybackPositionChanged(PositionChangedEvent)} 
	 *  callback method every time the playback position is read.
	 *  <p>
	 *  It registers a {@link Timer} that reads the current position of the player. The timer repeats
	 *  while the player is in the started state; on any other play state change it fires once.
	 *  
	 * @param millisResolution time in milliseconds between additional calls to 
	 *        {@link PositionChangedHandler#onPlaybackPositionChanged(PositionChangedEvent)}.
	 * 
	 * @see #addPositionChangedHandler(PositionChangedHandler)
	 */
	private void addPlaybackPositionMonitor(final int millisResolution) {
		final Timer timer = new Timer() {
			@Override
			public void run() {
				// The cast drops any fractional milliseconds.
				long millis = (long)player.getPlayPosition();
				handlerManager.fireEvent(new PositionChangedEvent(millis));
			}
		};
		timers.add(timer);
		player.addPlayStateHandler(new PlayStateHandler() {
			public void onPlayStateChanged(PlayStateEvent event) {
				switch (event.getPlayState()) {
				case Started: {
					// A GWT Timer cancels any pending schedule when rescheduled. Entering Started
					// therefore replaces a pending one-shot run with a repeating one.
					timer.scheduleRepeating(millisResolution);
					break;
				}
				// On pause, stop or any other state, the repeating run is replaced by one last
				// reading after the delay. Listeners then see where playback stopped.
				default: timer.schedule(millisResolution);
				}
			}
		});
	}

	/**
	 * Start playing at a specific place in the audio.  Note that even if the currently playing audio is paused,
	 * this will call {@link AbstractMediaPlayer#playMedia()} automatically. 
	 */
	public void playFrom(double milliseconds) {
		// When not Started, playback is started before seeking. The seek then happens while
		// playing, and playMedia is called again afterwards.
		if (!playState.equals(PlayStateEvent.State.Started)) {
			playIgnoringError();
		}
		player.setPlayPosition(milliseconds);
		playIgnoringError();
	}
	
	/**
	 * A PlayException is only printed, so callers get no signal that playback did not start.
	 */
	private void playIgnoringError() {
		try {
			player.playMedia();
		} catch (PlayException e) {
			e.printStackTrace();
		}
	}

	@Override
	@Deprecated
	public void close() {
		player.close();
	}

	@Override
	public long getMediaDuration() {
		return player.getMediaDuration();
	}

	@Override
	public double getPlayPosition() {
		return player.getPlayPosition();
	}

	@Override
	public double getVolume() {
		return player.getVolume();
	}

	@Override
	public void loadMedia(String mediaURL) throws LoadException {
		player.loadMedia(mediaURL);
	}

	@Override
	public void pauseMedia() {
		player.pauseMedia();
	}

	@Override
	public void playMedia() throws PlayException {
		player.playMedia();
	}

	@Override
	public void setPlayPosition(double position) {
		player.setPlayPosition(position);
	}

	@Override
	public void setVolume(double volume) {
		player.setVolume(volume);
	}

	@Override
	public void showLogger(boolean show) {
		player.showLogger(show);
	}

	@Override
	public void stopMedia() {
		player.stopMedia();
	}
	
	public HandlerRegistration addPositionChangedHandler(final PositionChangedHandler handler) {
		return handlerManager.addHandler(PositionChangedEvent.TYPE, handler);
	}

	public void togglePlayPause() {
		if (playState.equals(PlayStateEvent.State.Started)) { // next state will be 'paused'
			pauseMedia();
		} else { // next state will be 'playing'
			playIgnoringError(); // ignore the error, since we're just dealing with toggle play/pause
		}
	}

	/**
	 * A null URL is ignored and the current media stays loaded.
	 */
	public void setNewAudio(String audioUrl) throws LoadException {
		if (audioUrl != null) {
			Log.debug("Setting new audio URL in player: "+audioUrl);
			loadMedia(audioUrl);
		}
	}

	@Override
	protected void onDetach() {
		super.onDetach();
		Log.debug("cancelling timers...");
		// Stops position events while detached.
		for (Timer t : timers) {
			t.cancel();
		}
	}
}
