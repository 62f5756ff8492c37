/*
 * Drives Session end to end through a fake transport. Every action the session sends is recorded,
 * and each test plays the server by firing events decoded from JSON with Gson's underscore naming.
 * setUp attaches listeners that append to a shared log and starts a user-id session, so each test
 * begins STARTING with the opening action last sent. establish completes the handshake and message
 * injects one MessageReceived with a text payload. The tests then check session state, log order
 * and the JSON of sent actions.
 */
package com.bradevio.client.model;

import com.bradevio.client.transport.AbstractTransport;
import com.bradevio.client.transport.Action;
import com.bradevio.client.transport.Event;
import com.bradevio.client.transport.actions.CloseSession;
import com.bradevio.client.transport.actions.LoadHistory;
import com.bradevio.client.transport.events.ChannelJoined;
import com.bradevio.client.transport.events.DialogueJoined;
import com.bradevio.client.transport.events.Error;
import com.bradevio.client.transport.events.HistoryLoaded;
import com.bradevio.client.transport.events.MessageReceived;
import com.bradevio.client.transport.events.QueueJoined;
import com.bradevio.client.transport.events.SessionClosed;
import com.bradevio.client.transport.events.SessionCreated;
import com.bradevio.client.transport.events.SessionLoaded;
import com.bradevio.client.transport.payloads.BradevioTextMessage;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class SessionTest {
	/**
	 * Underscore naming maps keys such as channel_id onto camelCase fields, both when decoding
	 * events and when a sent action is inspected.
	 */
	private static final Gson GSON = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

	/** Records sent actions; the test dispatches the server's events. */
	static class FakeTransport extends AbstractTransport {
		/**
		 * Actions in send order; last() returns the newest, whose action id the test's reply
		 * events carry.
		 */
		final List<Action> sent = new ArrayList<Action>();
		/**
		 * open and close just call the base callbacks, so both complete synchronously without a
		 * network.
		 */
		@Override public void open() { onTransportOpen(); }
		@Override public void close() { onTransportClosed(); }
		@Override protected void send(Action action) { sent.add(action); }
		/**
		 * Throws if nothing has been sent; every call comes after setUp's startSession has sent an
		 * action.
		 */
		Action last() { return sent.get(sent.size() - 1); }
		/**
		 * Decodes the JSON into the given event class, then dispatches it as if the server had
		 * sent it.
		 */
		void fire(Class<? extends Event> c, String json) { fire(GSON.fromJson(json, c)); }
		void fire(Event e) { dispatchEvent(e); }
	}

	/**
	 * JUnit creates a new test object per method, so each test gets a fresh transport, session and
	 * log.
	 */
	private final FakeTransport t = new FakeTransport();
	private final Session session = new Session(t);
	/**
	 * Shared trace of listener calls; tests compare it as one string to check which callbacks
	 * fired and in what order.
	 */
	private final List<String> log = new ArrayList<String>();

	@Before
	public void setUp() {
		session.addSessionListener(new SessionListener() {
			@Override public void onSessionEnded(Session s) { log.add("ended"); }
			@Override public void onError(Session s, Error e) { log.add("error " + e.getErrorType()); }
			@Override public void onDialogueCreated(Session s, Dialogue d) { log.add("dialogue " + d.getName()); }
		});
		session.addActivityStatusListener(new ActivityStatusListener() {
			@Override public void onUnread(Conversation c, Message m) { log.add("unread " + m.getId()); }
			@Override public void onHighlight(Conversation c, Message m) { log.add("highlight " + m.getId()); }
			@Override public void onNone(Conversation c) { log.add("none"); }
		});
		// Credentials must be set before startSession, which sends the first action that establish
		// and the error test answer through t.last().
		UserIdSessionCreationMethod method = new UserIdSessionCreationMethod();
		method.setUserId("u1");
		method.setUserAuth("auth");
		session.setSessionCreationMethod(method);
		session.startSession();
	}

	private void establish() {
		// The action id pairs this reply with the pending request; the user name alice is what
		// later messages are matched against for highlights.
		t.fire(SessionCreated.class, "{action_id:" + t.last().getActionId()
				+ ",user_id:'u1',user_auth:'a',user_attrs:{name:'alice'}}");
		t.fire(ChannelJoined.class, "{channel_id:'c1',channel_attrs:{name:'lounge'}}");
		t.fire(SessionLoaded.class, "{}");
	}

	private void message(String where, String id, String user, String text, boolean history) {
		// where is a raw JSON fragment, channel_id:'c1' or user_id:'u3', choosing channel or
		// dialogue; the sender name is the id plus name, so u3 becomes u3name.
		MessageReceived e = GSON.fromJson("{" + where + ",message_id:'" + id + "',message_user_id:'" + user
				+ "',message_user_name:'" + user + "name',message_time:1.5,history:" + history + "}",
				MessageReceived.class);
		BradevioTextMessage payload = new BradevioTextMessage();
		payload.setText(text);
		// Gson cannot fill the transient payload, so it is attached by hand before dispatch.
		e.setPayload(payload);
		t.fire(e);
	}

	@Test
	public void wrappedIdsParseAndIdentifyConversations() {
		// Channels wrap as /c/ and dialogues as /p/; an unknown prefix, a bare id or null all
		// parse to null.
		assertEquals(new Channel.WrappedId("c1"), Conversation.WrappedId.fromString("/c/c1"));
		assertEquals("/p/u2", Conversation.WrappedId.fromString("/p/u2").toString());
		assertTrue(Conversation.WrappedId.fromString("/p/u2") instanceof Dialogue.WrappedId);
		assertNull(Conversation.WrappedId.fromString("/x/c1"));
		assertNull(Conversation.WrappedId.fromString("c1"));
		assertNull(Conversation.WrappedId.fromString(null));

		establish();
		// A conversation built without a session finds the session's own (push notifications).
		Channel standIn = new Channel(null, "c1", null);
		// Equal to the session's channel, with the same hash code, despite its null arguments.
		assertEquals(session.getChannels().get("c1"), standIn);
		assertEquals(session.getChannels().get("c1").hashCode(), standIn.hashCode());
		assertSame(session.getChannels().get("c1"), session.findConversation(standIn.getWrappedId()));
	}

	@Test
	public void activityStatusFollowsMessages() {
		establish();
		final Channel c = session.getChannels().get("c1");
		// Logs the status as each onMessage runs, which shows the status is already updated before
		// conversation listeners fire.
		c.addConversationListener(new ConversationListener() {
			@Override public void onMessages(Conversation conv, List<Message> m) {}
			@Override public void onMessage(Conversation conv, Message m) { log.add("msg " + conv.getActivityStatus()); }
			@Override public void onMessageUpdated(Conversation conv, Message m) {}
		});
		// From u1, the session's own user, so it leaves NONE although it contains alice.
		message("channel_id:'c1'", "m1", "u1", "alice here", false);
		assertEquals(Conversation.ActivityStatus.NONE, c.getActivityStatus());
		// aliced does not count as a mention, so m2 only marks UNREAD, while m4's ALICE raises
		// HIGHLIGHT; the plain m3 and m5 neither lower the status nor fire the activity listener
		// again.
		message("channel_id:'c1'", "m2", "u2", "hello aliced", false);
		message("channel_id:'c1'", "m3", "u2", "plain", false);
		message("channel_id:'c1'", "m4", "u2", "hi, ALICE!", false);
		message("channel_id:'c1'", "m5", "u2", "plain", false);
		assertEquals(Conversation.ActivityStatus.HIGHLIGHT, c.getActivityStatus());
		// Called twice, yet the log gets a single none, because the second call finds nothing
		// unseen.
		c.updateLastSeenMessageId();
		c.updateLastSeenMessageId();
		assertEquals(Conversation.ActivityStatus.NONE, c.getActivityStatus());
		assertEquals("[msg NONE, unread m2, msg UNREAD, msg UNREAD, highlight m4, msg HIGHLIGHT, msg HIGHLIGHT, none]",
				log.toString());

		// A message from an unknown peer opens the dialogue under the sender's name, highlighted.
		log.clear();
		// The log shows the dialogue callback firing before the highlight, and the dialogue is
		// stored under the peer's user id.
		message("user_id:'u3'", "m6", "u3", "psst", false);
		Dialogue d = session.getDialogues().get("u3");
		assertEquals("u3name", d.getName());
		assertEquals(Conversation.ActivityStatus.HIGHLIGHT, d.getActivityStatus());
		assertEquals("[dialogue u3name, highlight m6]", log.toString());

		// A customer picked from a queue comes as a dialogue linked to that queue.
		t.fire(QueueJoined.class, "{queue_id:'q1',queue_attrs:{name:'Support',length:1}}");
		// queue_id q1 resolves to the same queue object the session received just before.
		t.fire(DialogueJoined.class, "{user_id:'u4',user_attrs:{name:'carol'},queue_id:'q1'}");
		assertSame(session.getAudienceQueues().get(0), session.getDialogues().get("u4").getAudienceQueue());
	}

	@Test
	public void historyArrivesAsOneSortedBatchAfterHistoryLoaded() {
		establish();
		Channel c = session.getChannels().get("c1");
		final List<List<Message>> batches = new ArrayList<List<Message>>();
		ConversationListener listener = new ConversationListener() {
			@Override public void onMessages(Conversation conv, List<Message> m) { batches.add(m); }
			@Override public void onMessage(Conversation conv, Message m) { log.add("msg " + m.getId()); }
			@Override public void onMessageUpdated(Conversation conv, Message m) {}
		};
		c.addConversationListener(listener);
		message("channel_id:'c1'", "m20", "u2", "live", false);
		// The ack listener is told success only after HistoryLoaded, following the batch delivery.
		c.loadHistory(new SimpleAckListener() {
			@Override public void onReady(boolean success) { log.add("ack " + success); }
		});
		// The request is anchored at m20, the only message held, read from the action's JSON as
		// message_id.
		assertEquals("m20", GSON.toJsonTree(t.last()).getAsJsonObject().get("message_id").getAsString());
		// History is buffered: no batch and no onMessage until HistoryLoaded.
		message("channel_id:'c1'", "m12", "u2", "old", true);
		message("channel_id:'c1'", "m9", "u2", "older", true);
		message("channel_id:'c1'", "m11", "u2", "alice", true);
		assertTrue(batches.isEmpty());
		assertFalse(c.isHistoryLoaded());
		// The matching action id flushes the buffer.
		t.fire(HistoryLoaded.class, "{action_id:" + t.last().getActionId() + ",channel_id:'c1'}");

		assertEquals(1, batches.size());
		// Arrival order was m12, m9, m11 with equal message_time, yet the batch is m9, m11, m12,
		// placed before live m20.
		assertEquals("m9", batches.get(0).get(0).getId());
		assertEquals("m12", batches.get(0).get(2).getId());
		assertEquals("[m9, m11, m12, m20]", ids(c.getMessages()));
		assertTrue(c.isHistoryLoaded());
		// History m11 mentions alice but raises no highlight; UNREAD comes from live m20.
		assertEquals(Conversation.ActivityStatus.UNREAD, c.getActivityStatus());
		assertEquals("[unread m20, msg m20, ack true]", log.toString());

		// A LoadHistory the app sends itself is delivered the same way.
		LoadHistory direct = new LoadHistory();
		direct.setChannelId("c1");
		// A directly enqueued request is buffered the same way until its own HistoryLoaded.
		t.enqueue(direct);
		message("channel_id:'c1'", "m8", "u2", "x", true);
		message("channel_id:'c1'", "m7", "u2", "y", true);
		t.fire(HistoryLoaded.class, "{action_id:" + direct.getActionId() + ",channel_id:'c1'}");
		assertEquals("[m7, m8]", ids(batches.get(1)));
	}

	/**
	 * Collects ids in iteration order into one string for compact order checks.
	 */
	private static String ids(Iterable<Message> messages) {
		List<String> ids = new ArrayList<String>();
		for (Message m : messages)
			ids.add(m.getId());
		return ids.toString();
	}

	@Test
	public void sessionStateOnErrorsAndEnd() {
		assertEquals(Session.Status.STARTING, session.getStatus());
		// An error answering the opening action aborts the start: the status returns to VIRGIN,
		// the transport closes and the error type is logged.
		t.fire(Error.class, "{action_id:" + t.last().getActionId() + ",error_type:'access_denied'}");
		assertEquals(Session.Status.VIRGIN, session.getStatus());
		assertFalse(t.isOpen());
		assertEquals("[error access_denied]", log.toString());

		log.clear();
		// A session can be started again after a failed start.
		session.startSession();
		establish();
		assertTrue(session.isEstablished());
		// endSession moves to ENDING and sends CloseSession; only the matching SessionClosed
		// finishes the end.
		session.endSession();
		assertEquals(Session.Status.ENDING, session.getStatus());
		assertTrue(t.last() instanceof CloseSession);
		t.fire(SessionClosed.class, "{action_id:" + t.last().getActionId() + "}");
		assertEquals(Session.Status.VIRGIN, session.getStatus());
		assertFalse(t.isOpen());
		// Ending clears every conversation and fires onSessionEnded exactly once.
		assertTrue(session.getConversations().isEmpty());
		assertEquals("[ended]", log.toString());
	}
}
