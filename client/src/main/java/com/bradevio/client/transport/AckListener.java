/*
 * Receives the one outcome of an enqueued action: acknowledgement, error event, timeout or
 * cancellation.
 */
package com.bradevio.client.transport;

import com.bradevio.client.transport.events.Error;

public interface AckListener {
	void onAcknowledge(Action action, Event event);

	void onError(Action action, Error error);

	void onTimeout(Action action);

	void onCancel(Action action);
}
