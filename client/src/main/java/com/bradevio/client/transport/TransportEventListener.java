/*
 * Callback for one event class, registered through AbstractTransport.addEventListener.
 */
package com.bradevio.client.transport;

public interface TransportEventListener<T extends Event> {
	void onEvent(T event);
}
