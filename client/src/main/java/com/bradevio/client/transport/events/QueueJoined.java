/*
 * Event adding a queue and its attributes; the test then reads it back as
 * session.getAudienceQueues().get(0).
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;
import com.bradevio.client.transport.parameters.QueueAttrs;

public class QueueJoined extends Event {
	private String queueId;
	private String realmId;
	private QueueAttrs queueAttrs;

	public String getQueueId() {
		return queueId;
	}

	public String getRealmId() {
		return realmId;
	}

	public QueueAttrs getQueueAttrs() {
		return queueAttrs;
	}
}
