/*
 * Action carrying one idle flag, boxed so it can stay null.
 */
package com.bradevio.client.transport.actions;

import com.bradevio.client.transport.Action;

public class UpdateSession extends Action {
	private Boolean idle;

	public void setIdle(Boolean idle) {
		this.idle = idle;
	}
}
