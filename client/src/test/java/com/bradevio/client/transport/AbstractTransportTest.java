/*
 * Tests the action queue and event routing of AbstractTransport through an in-memory subclass
 * whose send only records actions, whose open and close call the transport callbacks directly, and
 * whose clock is the test's now field. Events are built from snake_case JSON with Gson and pushed
 * in through dispatchEvent. The shared AckListener and the other listeners append to one log, and
 * each test asserts its exact contents. The last test drives WebSocketTransport through a fake
 * WebSocketAdapter that captures the transport's listener, so the test can play the server side.
 */
package com.bradevio.client.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bradevio.client.transport.actions.JoinChannel;
import com.bradevio.client.transport.actions.SendMessage;
import com.bradevio.client.transport.events.Error;
import com.bradevio.client.transport.events.MessageReceived;
import com.bradevio.client.transport.events.SessionClosed;
import com.bradevio.client.transport.payloads.BradevioTextMessage;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AbstractTransportTest {
	/**
	 * Maps JSON keys such as action_id and error_type onto the camelCase fields of the event
	 * classes, the same naming the asserted wire frames use.
	 */
	private static final Gson GSON = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

	/**
	 * Each listener callback appends one line here, and tests compare its toString() against the
	 * exact expected order.
	 */
	private final List<String> log = new ArrayList<String>();
	private final List<Action> sent = new ArrayList<Action>();
	/**
	 * Fake clock returned by the RealtimeProvider; only the timeout test changes it, so everywhere
	 * else it stays 0.
	 */
	private long now;

	private final AbstractTransport transport = new AbstractTransport() {
		{
			// Installed in an instance initializer so the clock is in place before any action is
			// enqueued, and timeouts are measured against now rather than real time.
			setRealtimeProvider(new RealtimeProvider() {
				public long elapsed() {
					return now;
				}
			});
		}

		public void open() {
			onTransportOpen();
		}

		public void close() {
			onTransportClosed();
		}

		// Records the action instead of transmitting it, so sent.size() shows how many actions the
		// queue has handed out, and in what order.
		protected void send(Action action) {
			sent.add(action);
		}
	};

	// Each callback logs the SendMessages still pending, as MainActivity reads them.
	private final AckListener ack = new AckListener() {
		public void onAcknowledge(Action a, Event e) {
			log.add("ack " + a.getActionId() + " " + e.getClass().getSimpleName() + " " + left());
		}

		public void onError(Action a, Error e) {
			log.add("error " + a.getActionId() + " " + e.getErrorType());
		}

		public void onTimeout(Action a) {
			log.add("timeout " + a.getActionId());
		}

		public void onCancel(Action a) {
			log.add("cancel " + a.getActionId() + " " + left());
		}

		// Counts the SendMessage actions the transport still holds at callback time. The expected
		// logs show that an acknowledged or cancelled action is already gone when its callback
		// runs: after acking 2 of {1, 2}, this reads 1.
		private long left() {
			return transport.unsentActionsInQueue(SendMessage.class);
		}
	};

	/**
	 * Builds the event directly as the given class, so the JSON needs only the fields under test.
	 */
	private static <T extends Event> T event(Class<T> c, String json) {
		return GSON.fromJson(json, c);
	}

	/**
	 * Every message shares the one ack listener, so all outcomes land in the same log.
	 */
	private SendMessage message() {
		SendMessage m = new SendMessage();
		m.setAckListener(ack);
		return m;
	}

	@Test
	public void holdsUntilOpenAndAcknowledgesByActionId() {
		// Action ids are handed out from 1 in enqueue order, and nothing is sent while the
		// transport is not open.
		assertEquals(1, transport.enqueue(message()));
		assertEquals(2, transport.enqueue(message()));
		assertEquals(0, sent.size());
		transport.open();
		// Opening flushes the held actions in order. They stay counted as unsent until
		// acknowledged, and the count is kept per action class.
		assertEquals(2, sent.size());
		assertEquals(Long.valueOf(1), sent.get(0).getActionId());
		assertEquals(2, transport.unsentActionsInQueue(SendMessage.class));
		assertEquals(0, transport.unsentActionsInQueue(JoinChannel.class));

		// The repeated ack for 2 yields a single callback, and SessionClosed, which carries no
		// action id, acknowledges nothing. Acks may arrive out of order.
		transport.dispatchEvent(event(MessageReceived.class, "{\"action_id\":2}"));
		transport.dispatchEvent(event(MessageReceived.class, "{\"action_id\":2}"));
		transport.dispatchEvent(event(SessionClosed.class, "{}"));
		transport.dispatchEvent(event(MessageReceived.class, "{\"action_id\":1}"));
		assertEquals("[ack 2 MessageReceived 1, ack 1 MessageReceived 0]", log.toString());

		// Once the transport is open, an enqueued action is sent at once.
		transport.enqueue(message());
		assertEquals(3, sent.size());
	}

	@Test
	public void errorFailsTheActionAndReachesErrorListeners() {
		transport.addEventListener(Error.class, new TransportEventListener<Error>() {
			public void onEvent(Error e) {
				log.add("listener " + e.getErrorReason());
			}
		});
		transport.open();
		transport.enqueue(message());
		// The error reaches the action's onError before the Error listeners, and it also removes
		// the action from the queue.
		transport.dispatchEvent(event(Error.class, "{\"action_id\":1,\"error_type\":\"access_denied\",\"error_reason\":\"no\"}"));
		assertEquals("[error 1 access_denied, listener no]", log.toString());
		assertEquals(0, transport.unsentActionsInQueue(SendMessage.class));
	}

	@Test
	public void timesOutByRealtimeProviderThenIgnoresLateAck() {
		now = 1000;
		SendMessage m = message();
		// The deadline is 1000 + 500 = 1500. checkTimeouts fires nothing at 1499 and fires at
		// 1500, so the bound is inclusive. The second message has no timeout and survives.
		m.setAckListener(ack, 500);
		transport.enqueue(m);
		transport.enqueue(message());
		now = 1499;
		transport.checkTimeouts();
		assertEquals(0, log.size());
		now = 1500;
		transport.checkTimeouts();
		assertEquals("[timeout 1]", log.toString());
		assertEquals(1, transport.unsentActionsInQueue(SendMessage.class));

		// A timed out action is not sent later.
		transport.open();
		// Only the second message goes out, and the late ack for id 1 adds no log line.
		assertEquals(1, sent.size());
		transport.dispatchEvent(event(MessageReceived.class, "{\"action_id\":1}"));
		assertEquals(1, log.size());
	}

	@Test
	public void closeCancelsEveryPendingActionAfterOnClose() {
		transport.addTransportStatusListener(new TransportStatusListener() {
			public void onOpening(AbstractTransport t) {}
			public void onOpen(AbstractTransport t) {
				log.add("open " + t.isOpen());
			}
			public void onClose(AbstractTransport t) {
				log.add("close " + t.isOpen());
			}
			public void onInvalidSession(AbstractTransport t) {}
			public void onConnectionError(AbstractTransport t, Throwable rootCause) {}
		});
		transport.open();
		transport.enqueue(message());
		transport.enqueue(message());
		transport.close();
		// The expected order is onOpen, then onClose, then one onCancel per pending action in id
		// order, each seeing no SendMessage left. The string also records isOpen() as read inside
		// both status callbacks.
		assertEquals("[open false, close false, cancel 1 0, cancel 2 0]", log.toString());
		transport.enqueue(message());
		// After close, an enqueued action is held rather than sent.
		assertEquals(2, sent.size());
	}

	@Test
	public void routesEventsByClassToListenersThatMayRemoveThemselves() {
		transport.addEventListener(SessionClosed.class, new TransportEventListener<SessionClosed>() {
			public void onEvent(SessionClosed e) {
				log.add("once");
				transport.removeEventListener(SessionClosed.class, this);
			}
		});
		transport.addEventListener(SessionClosed.class, new TransportEventListener<SessionClosed>() {
			public void onEvent(SessionClosed e) {
				log.add("always");
			}
		});
		// Removing a listener during dispatch does not skip the other listener for that event; it
		// only stops later deliveries. MessageReceived reaches neither SessionClosed listener.
		transport.dispatchEvent(event(SessionClosed.class, "{}"));
		transport.dispatchEvent(event(MessageReceived.class, "{}"));
		transport.dispatchEvent(event(SessionClosed.class, "{}"));
		assertEquals("[once, always, always]", log.toString());
	}

	@Test
	public void webSocketTransportFramesActionsAndEvents() {
		final List<String> frames = new ArrayList<String>();
		// A one-element array lets the anonymous adapter hand the transport's listener to the
		// test, which then plays the server by calling onOpen and onMessage.
		final WebSocketAdapter.Listener[] peer = new WebSocketAdapter.Listener[1];
		WebSocketTransport ws = new WebSocketTransport();
		ws.setWebSocketAdapter(new WebSocketAdapter() {
			public void setExtraHeaders(Map<String, String> headers) {}
			public void setListener(Listener listener) {
				peer[0] = listener;
			}
			public void connect(String uri) {
				frames.add("connect " + uri);
			}
			public void send(String text) {
				frames.add(text);
			}
			public void close() {
				// Mirrors a socket reporting its own closure, so ws.close() reaches the
				// transport's close handling through the listener.
				peer[0].onClose();
			}
		});
		ws.setServerAddress("ws://localhost:8787/");
		ws.addEventListener(MessageReceived.class, new TransportEventListener<MessageReceived>() {
			public void onEvent(MessageReceived e) {
				log.add(e.getMessageUserName() + " " + ((BradevioTextMessage) e.getPayload()).getText()
						+ " " + e.getMessageTime() + " " + e.isHistory());
			}
		});
		SendMessage m = message();
		m.setChannelId("05am9kp500g");
		m.setMessageType("text");
		BradevioTextMessage text = new BradevioTextMessage();
		text.setText("hi");
		m.setPayload(text);
		ws.enqueue(m);
		ws.open();
		// open() only connects, and the queued action waits for the socket's onOpen.
		assertEquals("[connect ws://localhost:8787/]", frames.toString());

		peer[0].onOpen();
		JsonObject frame = JsonParser.parseString(frames.get(1)).getAsJsonObject();
		assertEquals("send_message", frame.get("action").getAsString());
		assertEquals(1, frame.get("action_id").getAsLong());
		assertEquals("05am9kp500g", frame.get("channel_id").getAsString());
		assertEquals("text", frame.get("message_type").getAsString());
		assertEquals("hi", frame.getAsJsonObject("payload").get("text").getAsString());
		// Frames use snake_case keys and leave out fields that were never set.
		assertFalse(frame.has("user_id"));

		// An unknown event name is dropped without acknowledging action 1. The message_received
		// below then gives the ack before the event listener runs, with message_time kept as 1.5
		// and history false when absent.
		peer[0].onMessage("{\"event\":\"no_such_event\",\"action_id\":1}");
		peer[0].onMessage("{\"event\":\"message_received\",\"action_id\":1,\"channel_id\":\"05am9kp500g\","
				+ "\"message_id\":\"00000000001\",\"message_user_name\":\"alice\",\"message_time\":1.5,"
				+ "\"message_type\":\"text\",\"payload\":{\"text\":\"hi\"}}");
		assertEquals("[ack 1 MessageReceived 0, alice hi 1.5 false]", log.toString());

		ws.enqueue(message());
		ws.close();
		// Closing cancels the second message; log entries 0 and 1 come from the exchange above.
		assertEquals("cancel 2 0", log.get(2));
	}
}
