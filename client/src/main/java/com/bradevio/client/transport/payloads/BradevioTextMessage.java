/*
 * Payload registered as text, holding a single message string.
 */
package com.bradevio.client.transport.payloads;

public class BradevioTextMessage extends MessagePayload {
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
