/*
 * Action carrying a single access key, written only through its setter.
 */
package com.bradevio.client.transport.actions;

import com.bradevio.client.transport.Action;

public class DescribeAccess extends Action {
	private String accessKey;

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}
}
