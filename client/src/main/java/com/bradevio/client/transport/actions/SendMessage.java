/*
 * Action posting a payload to a channel or to a user's dialogue, with messageType naming the
 * payload's kind. MessagePayload.getMessageType gives the type string registered for a payload's
 * class, or null for an unregistered class.
 */
package com.bradevio.client.transport.actions;

import com.bradevio.client.transport.Action;
import com.bradevio.client.transport.Payload;

public class SendMessage extends Action {
	private String channelId;
	private String userId;
	private String messageType;
	private Payload payload;

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public void setPayload(Payload payload) {
		this.payload = payload;
	}
}
