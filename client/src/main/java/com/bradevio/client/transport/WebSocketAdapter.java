package com.bradevio.client.transport;

import java.util.Map;

/**
 * A WebSocket client the platform provides. connect is asynchronous; the listener is called from
 * the adapter's own thread.
 */
public interface WebSocketAdapter {
	void setExtraHeaders(Map<String, String> headers);

	void setListener(Listener listener);

	void connect(String uri);

	void send(String text);

	void close();

	interface Listener {
		void onOpen();

		void onMessage(String text);

		void onClose();

		void onError(Throwable t);
	}
}
