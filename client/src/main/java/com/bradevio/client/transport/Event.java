/*
 * Base of incoming events; actionId ties a reply to its action.
 */
package com.bradevio.client.transport;

public abstract class Event {
	private Long actionId;

	public Long getActionId() {
		return actionId;
	}
}
