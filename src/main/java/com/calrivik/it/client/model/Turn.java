/*
 * Serializable model for one speaker's turn: a speaker name fixed at construction plus a live,
 * mutable list of segments that callers fill through getSegments.
 */
package com.calrivik.it.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class Turn implements IsSerializable {
	public Turn(String speaker) {
		this.speaker = speaker;
	}

	private List<Segment> segments = new ArrayList<Segment>();
	final private String speaker;

	public List<Segment> getSegments() {
		return segments;
	}

	public String getSpeaker() {
		return speaker;
	}

}
