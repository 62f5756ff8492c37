/*
 * Supplies a user id and authentication string to a CreateSession; fill copies whatever was set,
 * null for a setter never called.
 */
package com.bradevio.client.model;

import com.bradevio.client.transport.actions.CreateSession;

public class UserIdSessionCreationMethod extends SessionCreationMethod {
	private String userId;
	private String userAuth;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserAuth(String userAuth) {
		this.userAuth = userAuth;
	}

	@Override
	public void fill(CreateSession createSession) {
		createSession.setUserId(userId);
		createSession.setUserAuth(userAuth);
	}
}
