/*
 * Event carrying a channel id and its new ChannelAttrs; fields the input omits decode as null.
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;
import com.bradevio.client.transport.attributes.ChannelAttrs;

public class ChannelUpdated extends Event {
	private String channelId;
	private ChannelAttrs channelAttrs;

	public String getChannelId() {
		return channelId;
	}

	public ChannelAttrs getChannelAttrs() {
		return channelAttrs;
	}
}
