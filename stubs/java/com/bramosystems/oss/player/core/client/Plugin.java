/* Stand-in for BST Player's Plugin: the plugins that a player can be asked for. */
package com.bramosystems.oss.player.core.client;

public enum Plugin {
	FlashPlayer
}
