/*
 * Event carrying only the id of the parted channel.
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;

public class ChannelParted extends Event {
	private String channelId;

	public String getChannelId() {
		return channelId;
	}
}
