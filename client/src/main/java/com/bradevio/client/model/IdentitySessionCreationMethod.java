/*
 * Carries an identity's type, name and auth into the CreateSession that Session.startSession
 * builds; any field never set goes in as null.
 */
package com.bradevio.client.model;

import com.bradevio.client.transport.actions.CreateSession;

public class IdentitySessionCreationMethod extends SessionCreationMethod {
	private String type;
	private String name;
	private String auth;

	public void setType(String type) {
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	@Override
	public void fill(CreateSession createSession) {
		createSession.setIdentityType(type);
		createSession.setIdentityName(name);
		createSession.setIdentityAuth(auth);
	}
}
