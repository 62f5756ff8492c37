/*
 * Event answering session creation with user id, auth and attributes; the test sends it with the
 * creating action's id.
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;
import com.bradevio.client.transport.attributes.UserAttrs;

public class SessionCreated extends Event {
	private String userId;
	private String userAuth;
	private UserAttrs userAttrs;

	public String getUserId() {
		return userId;
	}

	public String getUserAuth() {
		return userAuth;
	}

	public UserAttrs getUserAttrs() {
		return userAttrs;
	}
}
