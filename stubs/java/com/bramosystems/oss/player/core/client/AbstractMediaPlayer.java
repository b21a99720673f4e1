/* Stand-in for BST Player's AbstractMediaPlayer: the player widget that MyPlayer and MyCapsule extend. */
package com.bramosystems.oss.player.core.client;

import com.bramosystems.oss.player.core.event.client.PlayStateEvent;
import com.bramosystems.oss.player.core.event.client.PlayStateHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;

public abstract class AbstractMediaPlayer extends Composite {

	public abstract void close();

	public abstract long getMediaDuration();

	/** @return the play position in milliseconds */
	public abstract double getPlayPosition();

	public abstract double getVolume();

	public abstract void loadMedia(String mediaURL) throws LoadException;

	public abstract void pauseMedia();

	public abstract void playMedia() throws PlayException;

	/** @param position in milliseconds */
	public abstract void setPlayPosition(double position);

	public abstract void setVolume(double volume);

	public abstract void showLogger(boolean show);

	public abstract void stopMedia();

	public HandlerRegistration addPlayStateHandler(PlayStateHandler handler) {
		return addHandler(handler, PlayStateEvent.TYPE);
	}
}
