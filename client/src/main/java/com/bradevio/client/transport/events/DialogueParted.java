/*
 * Event carrying only the user id of the dialogue that was left.
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;

public class DialogueParted extends Event {
	private String userId;

	public String getUserId() {
		return userId;
	}
}
