/*
 * Connection state callbacks; WebSocketTransport calls onOpening before connecting, then onOpen,
 * onClose or onConnectionError from the adapter.
 */
package com.bradevio.client.transport;

public interface TransportStatusListener {
	void onOpening(AbstractTransport transport);

	void onOpen(AbstractTransport transport);

	void onClose(AbstractTransport transport);

	void onInvalidSession(AbstractTransport transport);

	void onConnectionError(AbstractTransport transport, Throwable rootCause);
}
