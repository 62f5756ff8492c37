/*
 * Event naming an identity by type and name, the same pair CreateIdentity and DeleteIdentity send.
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;

public class IdentityUpdated extends Event {
	private String identityType;
	private String identityName;

	public String getIdentityType() {
		return identityType;
	}

	public String getIdentityName() {
		return identityName;
	}
}
