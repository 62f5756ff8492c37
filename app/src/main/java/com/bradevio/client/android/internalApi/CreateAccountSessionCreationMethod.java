/*
 * Collects sign-up details through its setters, then writes them into a CreateSession action when
 * fill is called, so the server creates a user instead of logging one in; a field whose setter was
 * never called stays null and goes into the action as such.
 */
package com.bradevio.client.android.internalApi;

import com.bradevio.client.model.SessionCreationMethod;
import com.bradevio.client.transport.actions.CreateSession;
import com.bradevio.client.transport.attributes.UserAttrs;

/**
 * Creates a new user with an identity; the access key, when set, is a promo code.
 */
public class CreateAccountSessionCreationMethod extends SessionCreationMethod {

	private String name;
	private String identityName;
	private String identityAuth;
	private String identityType;
	private String accessKey;

	public void setName(String name) {
		this.name = name;
	}

	public void setIdentityName(String identityName) {
		this.identityName = identityName;
	}

	public void setIdentityAuth(String identityAuth) {
		this.identityAuth = identityAuth;
	}

	public void setIdentityType(String identityType) {
		this.identityType = identityType;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	@Override
	public void fill(CreateSession createSession) {
		UserAttrs userAttrs = new UserAttrs();
		userAttrs.setName(name);
		// Marks the request as account creation; the identity and the user attributes holding the
		// name travel with it.
		createSession.setCreateUser(true);
		createSession.setIdentityType(identityType);
		createSession.setIdentityName(identityName);
		createSession.setIdentityAuth(identityAuth);
		createSession.setUserAttrs(userAttrs);
		createSession.setAccessKey(accessKey);
	}
}
