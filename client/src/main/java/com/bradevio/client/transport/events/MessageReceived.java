/*
 * Event for one chat message in a channel (channelId) or a dialogue (userId). The plain fields are
 * filled by deserialization, while Gson skips the transient payload, which is attached afterwards
 * through setPayload as the test does. Messages flagged as history are held by the session until
 * HistoryLoaded arrives.
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;
import com.bradevio.client.transport.Payload;

public class MessageReceived extends Event {
	private String channelId;
	private String userId;
	private String messageId;
	private String messageUserId;
	private String messageUserName;
	private Double messageTime;
	private String messageType;
	private Boolean history;
	// Decoded by the transport from "payload" with the class registered for messageType.
	private transient Payload payload;

	public String getChannelId() {
		return channelId;
	}

	public String getUserId() {
		return userId;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getMessageUserId() {
		return messageUserId;
	}

	public String getMessageUserName() {
		return messageUserName;
	}

	/** Seconds since the epoch. */
	public Double getMessageTime() {
		return messageTime;
	}

	public String getMessageType() {
		return messageType;
	}

	public boolean isHistory() {
		// A missing history field decodes as null and counts as false here.
		return history != null && history;
	}

	public Payload getPayload() {
		return payload;
	}

	public void setPayload(Payload payload) {
		this.payload = payload;
	}
}
