package com.bradevio.client.model;

import com.bradevio.client.transport.AckListener;
import com.bradevio.client.transport.Payload;
import com.bradevio.client.transport.actions.LoadHistory;
import com.bradevio.client.transport.actions.SendMessage;
import com.bradevio.client.transport.payloads.MessagePayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A channel or a dialogue with its messages. Equal to any conversation with the same wrapped id,
 * so one built without a session matches the session's own.
 */
public abstract class Conversation {

	public enum ActivityStatus { NONE, UNREAD, HIGHLIGHT }

	/**
	 * "/c/&lt;channel id&gt;" or "/p/&lt;peer user id&gt;".
	 */
	public static abstract class WrappedId {
		private final String id;
		private final String string;

		protected WrappedId(String prefix, String id) {
			this.id = id;
			this.string = prefix + id;
		}

		public String getId() {
			return id;
		}

		/** Null for anything but "/c/..." or "/p/...". */
		public static WrappedId fromString(String s) {
			if (s == null || s.length() <= 3)
				return null;
			if (s.startsWith("/c/"))
				return new Channel.WrappedId(s.substring(3));
			if (s.startsWith("/p/"))
				return new Dialogue.WrappedId(s.substring(3));
			return null;
		}

		@Override
		public String toString() {
			return string;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof WrappedId && string.equals(o.toString());
		}

		@Override
		public int hashCode() {
			return string.hashCode();
		}
	}

	protected final Session session;
	private final String id;
	private final SortedSet<Message> messages = Collections.synchronizedSortedSet(new TreeSet<Message>());
	// History messages waiting for their history_loaded; touched on the transport's thread only.
	private final List<Message> historyBuffer = new ArrayList<Message>();
	private final List<ConversationListener> conversationListeners = new CopyOnWriteArrayList<ConversationListener>();
	private volatile ActivityStatus activityStatus = ActivityStatus.NONE;
	private volatile boolean historyLoaded;

	protected Conversation(Session session, String id) {
		this.session = session;
		this.id = id;
	}

	/** The channel id or the peer's user id. */
	public String getId() {
		return id;
	}

	public abstract WrappedId getWrappedId();

	public abstract String getName();

	public abstract void leave();

	public ActivityStatus getActivityStatus() {
		return activityStatus;
	}

	public void updateLastSeenMessageId() {
		if (activityStatus != ActivityStatus.NONE) {
			activityStatus = ActivityStatus.NONE;
			session.fireNone(this);
		}
	}

	/** Oldest first; lock the set itself while iterating. */
	public SortedSet<Message> getMessages() {
		return messages;
	}

	public boolean isHistoryLoaded() {
		return historyLoaded;
	}

	/** Asks for 20 messages older than the oldest held; they arrive through onMessages. */
	public void loadHistory(AckListener ackListener) {
		LoadHistory loadHistory = new LoadHistory();
		if (this instanceof Channel)
			loadHistory.setChannelId(id);
		else
			loadHistory.setUserId(id);
		loadHistory.setHistoryLength(20L);
		synchronized (messages) {
			if (!messages.isEmpty())
				loadHistory.setMessageId(messages.first().getId());
		}
		loadHistory.setAckListener(ackListener);
		session.getTransport().enqueue(loadHistory);
	}

	public void sendMessage(Payload payload, AckListener ackListener) {
		SendMessage sendMessage = new SendMessage();
		if (this instanceof Channel)
			sendMessage.setChannelId(id);
		else
			sendMessage.setUserId(id);
		sendMessage.setMessageType(MessagePayload.getMessageType(payload));
		sendMessage.setPayload(payload);
		sendMessage.setAckListener(ackListener);
		session.getTransport().enqueue(sendMessage);
	}

	public void addConversationListener(ConversationListener listener) {
		conversationListeners.add(listener);
	}

	public void removeConversationListener(ConversationListener listener) {
		conversationListeners.remove(listener);
	}

	/**
	 * A live message. Another user's message raises the status (never lowers it) before the
	 * listeners hear of the message.
	 */
	void addMessage(Message message) {
		if (!messages.add(message))
			return;
		if (!message.getUserId().equals(session.getUserId())) {
			ActivityStatus status = this instanceof Dialogue || namesToken(message.getText())
					? ActivityStatus.HIGHLIGHT : ActivityStatus.UNREAD;
			if (status.compareTo(activityStatus) > 0) {
				activityStatus = status;
				session.fireActivityStatus(this, status, message);
			}
		}
		for (ConversationListener listener : conversationListeners)
			listener.onMessage(this, message);
	}

	void addHistoryMessage(Message message) {
		historyBuffer.add(message);
	}

	/** Delivers the buffered history, oldest first, without the messages already held. */
	void historyLoaded() {
		Collections.sort(historyBuffer);
		List<Message> batch = new ArrayList<Message>();
		for (Message message : historyBuffer) {
			if (messages.add(message))
				batch.add(message);
		}
		historyBuffer.clear();
		historyLoaded = true;
		if (!batch.isEmpty()) {
			for (ConversationListener listener : conversationListeners)
				listener.onMessages(this, batch);
		}
	}

	// A token counts as a whole word, ignoring case: "bob," names bob, "bobby" does not.
	private boolean namesToken(String text) {
		List<String> tokens = session.getHighlightTokens();
		for (String word : text.split("[\\s\\p{Punct}]")) {
			for (String token : tokens) {
				if (word.equalsIgnoreCase(token))
					return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Conversation && getWrappedId().equals(((Conversation) o).getWrappedId());
	}

	@Override
	public int hashCode() {
		return getWrappedId().hashCode();
	}
}
