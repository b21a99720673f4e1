/*
 * Serializable model for one stretch of transcript text: its start time in milliseconds, which
 * defaults to 0, and its text.
 */
package com.calrivik.it.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

public class Segment implements IsSerializable {
	private long startTimeMillis = 0L;
	private String text;

	public long getStartTimeMillis() {
		return startTimeMillis;
	}

	public String getText() {
		return text;
	}

	public void setStartTimeMillis(long startTimeMillis) {
		this.startTimeMillis = startTimeMillis;
	}

	public void setText(String text) {
		this.text = text;
	}
}
