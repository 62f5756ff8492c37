/*
 * Action carrying the id of a channel to part, through its setter.
 */
package com.bradevio.client.transport.actions;

import com.bradevio.client.transport.Action;

public class PartChannel extends Action {
	private String channelId;

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
}
