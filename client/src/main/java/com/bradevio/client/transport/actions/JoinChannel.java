/*
 * Action pairing a channel id with an access key; each stays null unless its setter runs.
 */
package com.bradevio.client.transport.actions;

import com.bradevio.client.transport.Action;

public class JoinChannel extends Action {
	private String channelId;
	private String accessKey;

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}
}
