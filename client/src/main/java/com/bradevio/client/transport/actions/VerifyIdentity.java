/*
 * Action pairing an access key with an accept flag; identityAccept is primitive, so it is false
 * unless set.
 */
package com.bradevio.client.transport.actions;

import com.bradevio.client.transport.Action;

public class VerifyIdentity extends Action {
	private String accessKey;
	private boolean identityAccept;

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public void setIdentityAccept(boolean identityAccept) {
		this.identityAccept = identityAccept;
	}
}
