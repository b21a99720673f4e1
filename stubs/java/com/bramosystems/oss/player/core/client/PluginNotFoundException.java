/* Stand-in for BST Player's PluginNotFoundException (not served by any registry here). */
package com.bramosystems.oss.player.core.client;

public class PluginNotFoundException extends Exception {
}
