package com.calrivik.it.client.bst;

import com.bramosystems.oss.player.core.client.AbstractMediaPlayer;
import com.bramosystems.oss.player.core.client.LoadException;
import com.bramosystems.oss.player.core.client.PlayException;
import com.bramosystems.oss.player.core.client.Plugin;
import com.bramosystems.oss.player.core.client.PluginNotFoundException;
import com.bramosystems.oss.player.core.client.PluginVersionException;
import com.bramosystems.oss.player.core.client.ui.FlashMediaPlayer;
import com.bramosystems.oss.player.core.event.client.PlayStateEvent;
import com.bramosystems.oss.player.core.event.client.PlayStateHandler;

/**
 * Holds the player for the given plugin, and hands each call and each play state event on.
 */
public class MyCapsule extends AbstractMediaPlayer {
	private final AbstractMediaPlayer player;

	public MyCapsule(Plugin plugin, String mediaURL, boolean autoplay)
			throws LoadException, PluginNotFoundException, PluginVersionException {
		if (plugin != Plugin.FlashPlayer) {
			throw new PluginNotFoundException();
		}
		player = new FlashMediaPlayer(mediaURL, autoplay);
		player.addPlayStateHandler(new PlayStateHandler() {
			public void onPlayStateChanged(PlayStateEvent event) {
				fireEvent(new PlayStateEvent(event.getPlayState()));
			}
		});
		initWidget(player);
	}

	@Override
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
}
