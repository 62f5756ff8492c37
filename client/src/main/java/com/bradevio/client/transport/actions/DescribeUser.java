/*
 * Action carrying a single user id, written only through its setter.
 */
package com.bradevio.client.transport.actions;

import com.bradevio.client.transport.Action;

public class DescribeUser extends Action {
	private String userId;

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
