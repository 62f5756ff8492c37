/*
 * Event carrying a member's changed ChannelMemberAttrs, addressed by channel id and user id,
 * mirroring what UpdateMember sends.
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;
import com.bradevio.client.transport.attributes.ChannelMemberAttrs;

public class MemberUpdated extends Event {
	private String channelId;
	private String userId;
	private ChannelMemberAttrs memberAttrs;

	public String getChannelId() {
		return channelId;
	}

	public String getUserId() {
		return userId;
	}

	public ChannelMemberAttrs getMemberAttrs() {
		return memberAttrs;
	}
}
