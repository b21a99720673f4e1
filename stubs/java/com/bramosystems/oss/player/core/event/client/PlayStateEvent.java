/* Stand-in for BST Player's PlayStateEvent: fired when a player starts, pauses, stops or finishes. */
package com.bramosystems.oss.player.core.event.client;

import com.google.gwt.event.shared.GwtEvent;

public class PlayStateEvent extends GwtEvent<PlayStateHandler> {
	public static final Type<PlayStateHandler> TYPE = new Type<PlayStateHandler>();

	public enum State {
		Started, Paused, Stopped, Finished
	}

	private final State playState;

	public PlayStateEvent(State playState) {
		this.playState = playState;
	}

	public State getPlayState() {
		return playState;
	}

	@Override
	public Type<PlayStateHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(PlayStateHandler handler) {
		handler.onPlayStateChanged(this);
	}
}
