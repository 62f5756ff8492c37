/*
 * Event carrying a queue id and its changed QueueAttrs, the counterpart of the UpdateQueue action.
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;
import com.bradevio.client.transport.parameters.QueueAttrs;

public class QueueUpdated extends Event {
	private String queueId;
	private QueueAttrs queueAttrs;

	public String getQueueId() {
		return queueId;
	}

	public QueueAttrs getQueueAttrs() {
		return queueAttrs;
	}
}
