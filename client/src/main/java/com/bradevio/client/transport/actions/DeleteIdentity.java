/*
 * Action naming the identity to delete by type and name, the same two write-only fields
 * CreateIdentity has.
 */
package com.bradevio.client.transport.actions;

import com.bradevio.client.transport.Action;

public class DeleteIdentity extends Action {
	private String identityType;
	private String identityName;

	public void setIdentityType(String identityType) {
		this.identityType = identityType;
	}

	public void setIdentityName(String identityName) {
		this.identityName = identityName;
	}
}
