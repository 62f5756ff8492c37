/*
 * Action naming a dialogue by user id, the key dialogues are stored under.
 */
package com.bradevio.client.transport.actions;

import com.bradevio.client.transport.Action;

public class HideDialogue extends Action {
	private String userId;

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
