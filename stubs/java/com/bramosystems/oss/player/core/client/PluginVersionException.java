/* Stand-in for BST Player's PluginVersionException (not served by any registry here). */
package com.bramosystems.oss.player.core.client;

public class PluginVersionException extends Exception {
}
