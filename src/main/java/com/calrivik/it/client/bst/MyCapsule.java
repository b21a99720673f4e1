/*
 * Flash media player that also takes a plugin choice and refuses any choice other than
 * FlashPlayer.
 */
package com.calrivik.it.client.bst;

import com.bramosystems.oss.player.core.client.LoadException;
import com.bramosystems.oss.player.core.client.Plugin;
import com.bramosystems.oss.player.core.client.PluginNotFoundException;
import com.bramosystems.oss.player.core.client.PluginVersionException;
import com.bramosystems.oss.player.core.client.ui.FlashMediaPlayer;

/**
 * The player for the given plugin: only the Flash player is there.
 */
public class MyCapsule extends FlashMediaPlayer {
	public MyCapsule(Plugin plugin, String mediaURL, boolean autoplay)
			throws LoadException, PluginNotFoundException, PluginVersionException {
		super(mediaURL, autoplay);
		// Java requires the super call first, so the player is set up before this check; a null
		// plugin also fails it and throws.
		if (plugin != Plugin.FlashPlayer) {
			throw new PluginNotFoundException();
		}
	}
}
