/*
 * Event opening a dialogue with a user; a queueId links it to a joined queue, which the test
 * checks through getAudienceQueue.
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;
import com.bradevio.client.transport.attributes.UserAttrs;

public class DialogueJoined extends Event {
	private String userId;
	private UserAttrs userAttrs;
	private String queueId;

	public String getUserId() {
		return userId;
	}

	public UserAttrs getUserAttrs() {
		return userAttrs;
	}

	public String getQueueId() {
		return queueId;
	}
}
