/* Stand-in for BST Player's PlayException (not served by any registry here). */
package com.bramosystems.oss.player.core.client;

public class PlayException extends Exception {
}
