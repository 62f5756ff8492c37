/*
 * Implements AbstractTransport over a WebSocketAdapter: each action becomes one JSON text frame,
 * and each received frame becomes an event class found by name. open notifies listeners, starts a
 * daemon timer checking timeouts every 250 ms and asks the adapter to connect; the adapter's
 * callbacks then drive onTransportOpen, receive and onTransportClosed. setWebSocketAdapter must
 * come before open.
 */
package com.bradevio.client.transport;

import com.bradevio.client.transport.events.MessageReceived;
import com.bradevio.client.transport.payloads.MessagePayload;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * Actions and events as JSON text frames over a WebSocket: an action is
 * {"action": "<class name in snake_case>", "action_id": N, ...fields}, an event names its class in
 * transport.events as "event": "<snake_case>".
 */
public class WebSocketTransport extends AbstractTransport {
	private static final Logger log = Logger.getLogger(WebSocketTransport.class.getName());
	private static final String EVENTS_PACKAGE = "com.bradevio.client.transport.events.";

	/**
	 * LOWER_CASE_WITH_UNDERSCORES maps a field such as actionId to action_id, both when writing
	 * actions and reading events.
	 */
	private final Gson gson = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
	private WebSocketAdapter webSocketAdapter;
	private String serverAddress;
	private Timer timeoutTimer;

	private final WebSocketAdapter.Listener adapterListener = new WebSocketAdapter.Listener() {
		@Override
		public void onOpen() {
			onTransportOpen();
		}

		@Override
		public void onMessage(String text) {
			receive(text);
		}

		@Override
		public void onClose() {
			// Stops the periodic timeout checks; the next open creates a new timer.
			timeoutTimer.cancel();
			onTransportClosed();
		}

		@Override
		public void onError(Throwable t) {
			onTransportError(t);
		}
	};

	public void setWebSocketAdapter(WebSocketAdapter webSocketAdapter) {
		this.webSocketAdapter = webSocketAdapter;
		webSocketAdapter.setListener(adapterListener);
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	@Override
	public void open() {
		for (TransportStatusListener listener : statusListeners) {
			listener.onOpening(this);
		}
		// A fresh Timer on each open, since a cancelled Timer can't schedule again; as a daemon
		// thread it doesn't keep the JVM alive.
		timeoutTimer = new Timer("transport-timeouts", true);
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkTimeouts();
			}
		}, 250, 250);
		webSocketAdapter.connect(serverAddress);
	}

	@Override
	public void close() {
		webSocketAdapter.close();
	}

	@Override
	protected void send(Action action) {
		JsonObject frame = new JsonObject();
		// Example: class CreateSession gives "create_session".
		frame.addProperty("action", toSnakeCase(action.getClass().getSimpleName()));
		// Copies the serialized fields, actionId included as action_id, into the same object after
		// the action name.
		for (Map.Entry<String, JsonElement> e : gson.toJsonTree(action).getAsJsonObject().entrySet()) {
			frame.add(e.getKey(), e.getValue());
		}
		webSocketAdapter.send(gson.toJson(frame));
	}

	private void receive(String text) {
		JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
		String name = frame.get("event").getAsString();
		Class<?> eventClass;
		try {
			// Example: "message_received" gives class MessageReceived in the events package; an
			// unknown name is logged and the frame dropped.
			eventClass = Class.forName(EVENTS_PACKAGE + toCamelCase(name));
		} catch (ClassNotFoundException e) {
			log.warning("Ignoring unknown event " + name);
			return;
		}
		Event event = (Event) gson.fromJson(frame, eventClass);
		if (event instanceof MessageReceived) {
			MessageReceived message = (MessageReceived) event;
			// The generic parse can't know the payload's type, so the message type picks a payload
			// class; with no match or no payload field, setPayload is not called.
			Class<? extends MessagePayload> payloadClass = MessagePayload.messageClasses.get(message.getMessageType());
			if (payloadClass != null && frame.has("payload")) {
				message.setPayload(gson.fromJson(frame.get("payload"), payloadClass));
			}
		}
		dispatchEvent(event);
	}

	/**
	 * Each capital after the first character starts a new lower-case word: "UserAuth" gives
	 * "user_auth".
	 */
	private static String toSnakeCase(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isUpperCase(c)) {
				if (i > 0) {
					sb.append('_');
				}
				sb.append(Character.toLowerCase(c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Empty parts from leading or doubled underscores are skipped: "_user__auth" gives "UserAuth".
	 */
	private static String toCamelCase(String name) {
		StringBuilder sb = new StringBuilder();
		for (String part : name.split("_")) {
			if (!part.isEmpty()) {
				sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
			}
		}
		return sb.toString();
	}
}
