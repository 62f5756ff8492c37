/*
 * One message of a conversation: the id and payload are fixed, while Session sets the sender and
 * time from a MessageReceived event.
 */
package com.bradevio.client.model;

import com.bradevio.client.transport.Payload;
import com.bradevio.client.transport.payloads.BradevioLinkMessage;
import com.bradevio.client.transport.payloads.BradevioTextMessage;

import java.util.Date;

/**
 * Ordered by id: server ids sort in sending order, a shorter id first.
 */
public class Message implements Comparable<Message> {
	private final String id;
	private final Payload payload;
	private String userId;
	private String userName;
	private Date time;

	public Message(String id, Payload payload) {
		this.id = id;
		this.payload = payload;
	}

	public String getId() {
		return id;
	}

	public Payload getPayload() {
		return payload;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	/** The text of a text message, the URL of a link, else "". */
	public String getText() {
		// Conversation runs its highlight check on this text, so any other payload type gives ""
		// and matches no word.
		if (payload instanceof BradevioTextMessage)
			return ((BradevioTextMessage) payload).getText();
		if (payload instanceof BradevioLinkMessage)
			return ((BradevioLinkMessage) payload).getUrl();
		return "";
	}

	/**
	 * Compares length first, then the text: "9" sorts before "10", where plain string order would
	 * put "10" first. Equal ids compare as 0, matching equals, so a conversation's TreeSet keeps
	 * one copy of a message that arrives twice.
	 */
	@Override
	public int compareTo(Message other) {
		if (id.length() != other.id.length())
			return id.length() < other.id.length() ? -1 : 1;
		return id.compareTo(other.id);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Message && id.equals(((Message) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
