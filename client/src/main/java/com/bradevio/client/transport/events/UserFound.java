/*
 * Event carrying one user's id and UserAttrs, whose unset fields stay null.
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;
import com.bradevio.client.transport.attributes.UserAttrs;

public class UserFound extends Event {
	private String userId;
	private UserAttrs userAttrs;

	public String getUserId() {
		return userId;
	}

	public UserAttrs getUserAttrs() {
		return userAttrs;
	}
}
