/*
 * Event naming a departed member by channel id and user id.
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;

public class MemberParted extends Event {
	private String channelId;
	private String userId;

	public String getChannelId() {
		return channelId;
	}

	public String getUserId() {
		return userId;
	}
}
