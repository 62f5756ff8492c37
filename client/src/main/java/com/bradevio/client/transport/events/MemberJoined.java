/*
 * Event for a user joining a channel. It carries the channel and user ids together with the user's
 * profile attributes and the channel-specific member attributes, the same pair Members.Parameters
 * holds for ChannelFound.
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;
import com.bradevio.client.transport.attributes.ChannelMemberAttrs;
import com.bradevio.client.transport.attributes.UserAttrs;

public class MemberJoined extends Event {
	private String channelId;
	private String userId;
	private UserAttrs userAttrs;
	private ChannelMemberAttrs memberAttrs;

	public String getChannelId() {
		return channelId;
	}

	public String getUserId() {
		return userId;
	}

	public UserAttrs getUserAttrs() {
		return userAttrs;
	}

	public ChannelMemberAttrs getMemberAttrs() {
		return memberAttrs;
	}
}
