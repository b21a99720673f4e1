/* Stand-in for BST Player's LoadException (not served by any registry here). */
package com.bramosystems.oss.player.core.client;

public class LoadException extends Exception {
}
