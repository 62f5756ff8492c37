/*
 * Action naming a channel member by channel id and user id; both fields are write-only.
 */
package com.bradevio.client.transport.actions;

import com.bradevio.client.transport.Action;

public class RemoveMember extends Action {
	private String channelId;
	private String userId;

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
