/*
 * Action bundling the inputs for opening a session: user id and auth, an identity type, name and
 * auth, a create-user flag with user attributes, an access key and a list of message types. Every
 * field has a setter only. The boxed Boolean lets createUser stay null when unset, where a
 * primitive would default to false.
 */
package com.bradevio.client.transport.actions;

import com.bradevio.client.transport.Action;
import com.bradevio.client.transport.attributes.UserAttrs;

public class CreateSession extends Action {
	private String userId;
	private String userAuth;
	private String identityType;
	private String identityName;
	private String identityAuth;
	private Boolean createUser;
	private UserAttrs userAttrs;
	private String accessKey;
	private String[] messageTypes;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserAuth(String userAuth) {
		this.userAuth = userAuth;
	}

	public void setIdentityType(String identityType) {
		this.identityType = identityType;
	}

	public void setIdentityName(String identityName) {
		this.identityName = identityName;
	}

	public void setIdentityAuth(String identityAuth) {
		this.identityAuth = identityAuth;
	}

	public void setCreateUser(Boolean createUser) {
		this.createUser = createUser;
	}

	public void setUserAttrs(UserAttrs userAttrs) {
		this.userAttrs = userAttrs;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public void setMessageTypes(String[] messageTypes) {
		// The array reference is stored as given, so later changes to the caller's array show in
		// this action.
		this.messageTypes = messageTypes;
	}
}
