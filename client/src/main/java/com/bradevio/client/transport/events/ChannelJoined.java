/*
 * Event adding a channel to the session; after the test fires it with channel_id c1 named lounge,
 * getChannels() holds c1.
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;
import com.bradevio.client.transport.attributes.ChannelAttrs;

public class ChannelJoined extends Event {
	private String channelId;
	private String realmId;
	private ChannelAttrs channelAttrs;

	public String getChannelId() {
		return channelId;
	}

	public String getRealmId() {
		return realmId;
	}

	public ChannelAttrs getChannelAttrs() {
		return channelAttrs;
	}
}
