/*
 * Adapts AckListener to a single callback: an acknowledgement gives onReady(true), while an error,
 * a timeout or a cancellation each give onReady(false), so a caller can't tell those three apart.
 */
package com.bradevio.client.model;

import com.bradevio.client.transport.AckListener;
import com.bradevio.client.transport.Action;
import com.bradevio.client.transport.Event;
import com.bradevio.client.transport.events.Error;

/**
 * Folds the four outcomes into one: acknowledged or not.
 */
public abstract class SimpleAckListener implements AckListener {
	public abstract void onReady(boolean success);

	@Override
	public void onAcknowledge(Action action, Event event) {
		// Any acknowledging event counts as success whatever its type, because AbstractTransport
		// routes Error events to onError instead.
		onReady(true);
	}

	@Override
	public void onError(Action action, Error error) {
		onReady(false);
	}

	@Override
	public void onTimeout(Action action) {
		onReady(false);
	}

	@Override
	public void onCancel(Action action) {
		onReady(false);
	}
}
