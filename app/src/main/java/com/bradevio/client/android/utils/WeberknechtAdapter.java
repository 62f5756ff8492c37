package com.bradevio.client.android.utils;

import com.bradevio.client.transport.WebSocketAdapter;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.Map;

/**
 * WebSocketAdapter over Java-WebSocket; the listener is called from the client's own thread.
 * A failed connection reaches the listener as onError, then onClose.
 */
public class WeberknechtAdapter implements WebSocketAdapter {

	private Map<String, String> extraHeaders;
	private Listener listener;
	// Only the current client's callbacks reach the listener.
	private volatile WebSocketClient client;

	@Override
	public void setExtraHeaders(Map<String, String> extraHeaders) {
		this.extraHeaders = extraHeaders;
	}

	@Override
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void connect(String uri) {
		// A client connects only once, so every connection gets a new one.
		client = new WebSocketClient(URI.create(uri), extraHeaders) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				// A client closed while connecting is dropped once it opens.
				if (this == client)
					listener.onOpen();
				else
					close();
			}

			@Override
			public void onMessage(String message) {
				if (this == client)
					listener.onMessage(message);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				if (this == client)
					listener.onClose();
			}

			@Override
			public void onError(Exception ex) {
				if (this == client)
					listener.onError(ex);
			}
		};
		client.connect();
	}

	@Override
	public void send(String text) {
		client.send(text);
	}

	@Override
	public void close() {
		WebSocketClient c = client;
		// Before the handshake Java-WebSocket's close may do nothing, so the client is let go here.
		if (c.getReadyState() == ReadyState.NOT_YET_CONNECTED) {
			client = null;
			listener.onClose();
		} else {
			c.close();
		}
	}
}
