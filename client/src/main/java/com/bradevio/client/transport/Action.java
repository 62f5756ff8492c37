/*
 * Base of every outgoing request; the transport gives it an id and deadline, plus an optional
 * listener.
 */
package com.bradevio.client.transport;

public abstract class Action {
	// Serialized as "action_id"; set by AbstractTransport.enqueue.
	Long actionId;
	transient AckListener ackListener;
	/**
	 * Thirty seconds by default; transient fields are skipped by Gson, so they stay out of the
	 * frame.
	 */
	transient long timeoutMillis = 30000;
	transient long deadline;

	public void setAckListener(AckListener ackListener) {
		this.ackListener = ackListener;
	}

	public void setAckListener(AckListener ackListener, long timeoutMillis) {
		this.ackListener = ackListener;
		this.timeoutMillis = timeoutMillis;
	}

	public AckListener getAckListener() {
		return ackListener;
	}

	public Long getActionId() {
		return actionId;
	}
}
