/*
 * Serializable container for a transcript's turns in order; getTurns returns the live list, so
 * callers add turns by changing it directly.
 */
package com.calrivik.it.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class TranscriptContent implements IsSerializable {
	private List<Turn> turns = new ArrayList<Turn>();

	public List<Turn> getTurns() {
		return turns;
	}
}
