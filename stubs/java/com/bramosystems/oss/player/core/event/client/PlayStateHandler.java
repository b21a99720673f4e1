/* Stand-in for BST Player's PlayStateHandler. */
package com.bramosystems.oss.player.core.event.client;

import com.google.gwt.event.shared.EventHandler;

public interface PlayStateHandler extends EventHandler {
	void onPlayStateChanged(PlayStateEvent event);
}
