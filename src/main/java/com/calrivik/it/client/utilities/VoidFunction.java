/*
 * Single-method callback that receives one value and returns nothing.
 */
package com.calrivik.it.client.utilities;

public interface VoidFunction<X> {
	public void execute(X item);
}
