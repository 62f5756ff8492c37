/*
 * Action carrying only a queue id, set before the action is sent.
 */
package com.bradevio.client.transport.actions;

import com.bradevio.client.transport.Action;

public class AcceptAudience extends Action {
	private String queueId;

	public void setQueueId(String queueId) {
		this.queueId = queueId;
	}
}
