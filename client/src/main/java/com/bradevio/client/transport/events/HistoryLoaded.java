/*
 * Event closing a history load; the test matches it to the request by action id, after which
 * buffered history arrives as one batch.
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;

public class HistoryLoaded extends Event {
	private String channelId;
	private String userId;
	private Long historyLength;

	public String getChannelId() {
		return channelId;
	}

	public String getUserId() {
		return userId;
	}

	public Long getHistoryLength() {
		return historyLength;
	}
}
