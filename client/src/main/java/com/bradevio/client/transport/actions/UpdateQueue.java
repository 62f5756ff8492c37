/*
 * Action changing a queue's attributes. Unlike the other actions it exposes getQueueAttrs, so the
 * stored attrs object can be fetched and edited in place, for example through
 * QueueAttrs.setClosed.
 */
package com.bradevio.client.transport.actions;

import com.bradevio.client.transport.Action;
import com.bradevio.client.transport.parameters.QueueAttrs;

public class UpdateQueue extends Action {
	private String queueId;
	private QueueAttrs queueAttrs;

	public void setQueueId(String queueId) {
		this.queueId = queueId;
	}

	public QueueAttrs getQueueAttrs() {
		return queueAttrs;
	}

	public void setQueueAttrs(QueueAttrs queueAttrs) {
		this.queueAttrs = queueAttrs;
	}
}
