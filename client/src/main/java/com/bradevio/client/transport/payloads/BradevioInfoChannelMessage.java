/*
 * Info payload recording a channel's attributes before and after a change, registered as
 * info_channel in MessagePayload.messageClasses.
 */
package com.bradevio.client.transport.payloads;

import com.bradevio.client.transport.attributes.ChannelAttrs;

public class BradevioInfoChannelMessage extends BradevioInfoMessage {
	private ChannelAttrs channelAttrsOld;
	private ChannelAttrs channelAttrsNew;

	public ChannelAttrs getChannelAttrsOld() {
		return channelAttrsOld;
	}

	public ChannelAttrs getChannelAttrsNew() {
		return channelAttrsNew;
	}
}
