/*
 * Builds and keeps the client-side model of one server session from the transport's events. The
 * constructor registers one handler per event type; each handler updates the maps of users,
 * realms, channels, dialogues or queues and then calls the matching listeners. Status moves from
 * VIRGIN to STARTING in startSession, to ESTABLISHED on SessionCreated and to ENDING in
 * endSession. It returns to VIRGIN through ended(), which a transport close or connection error
 * also triggers and which drops everything held. Changes that touch a map and the conversation
 * list together, and every queue access, run under the session's own lock.
 * setSessionCreationMethod must be called before startSession, which calls fill on it.
 */
package com.bradevio.client.model;

import com.bradevio.client.transport.AbstractTransport;
import com.bradevio.client.transport.AckListener;
import com.bradevio.client.transport.TransportEventListener;
import com.bradevio.client.transport.TransportStatusListener;
import com.bradevio.client.transport.actions.CloseSession;
import com.bradevio.client.transport.actions.CreateSession;
import com.bradevio.client.transport.actions.DescribeUser;
import com.bradevio.client.transport.actions.JoinChannel;
import com.bradevio.client.transport.actions.UpdateSession;
import com.bradevio.client.transport.attributes.ChannelMemberAttrs;
import com.bradevio.client.transport.attributes.UserAttrs;
import com.bradevio.client.transport.events.ChannelFound;
import com.bradevio.client.transport.events.ChannelJoined;
import com.bradevio.client.transport.events.ChannelParted;
import com.bradevio.client.transport.events.ChannelUpdated;
import com.bradevio.client.transport.events.DialogueJoined;
import com.bradevio.client.transport.events.DialogueParted;
import com.bradevio.client.transport.events.Error;
import com.bradevio.client.transport.events.HistoryLoaded;
import com.bradevio.client.transport.events.MemberJoined;
import com.bradevio.client.transport.events.MemberParted;
import com.bradevio.client.transport.events.MemberUpdated;
import com.bradevio.client.transport.events.MessageReceived;
import com.bradevio.client.transport.events.QueueJoined;
import com.bradevio.client.transport.events.QueueUpdated;
import com.bradevio.client.transport.events.RealmFound;
import com.bradevio.client.transport.events.SessionCreated;
import com.bradevio.client.transport.events.SessionLoaded;
import com.bradevio.client.transport.events.UserFound;
import com.bradevio.client.transport.events.UserUpdated;
import com.bradevio.client.transport.parameters.Members;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's session on the server: the model of its conversations, users, realms and queues,
 * kept up to date from the transport's events. Listeners are called on the transport's thread.
 */
public class Session {

	/**
	 * VIRGIN holds nothing, STARTING waits for SessionCreated, and ENDING waits for the transport
	 * to close after CloseSession.
	 */
	public enum Status { VIRGIN, STARTING, ESTABLISHED, ENDING }

	private final AbstractTransport transport;
	private volatile Status status = Status.VIRGIN;
	/**
	 * Lets ended() tell listeners of the end only for a session that reached ESTABLISHED, even if
	 * its status was already ENDING by then.
	 */
	private volatile boolean wasEstablished;
	private volatile boolean attributesLoaded;
	private String[] acceptedMessageTypes;
	private SessionCreationMethod sessionCreationMethod;
	private volatile String userId;
	private volatile String userAuth;

	/**
	 * Keyed by user id. One User object per id is shared by every channel member and dialogue, so
	 * an attribute update reaches all of them.
	 */
	private final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<String, User>());
	private final Map<String, Realm> realms = Collections.synchronizedMap(new LinkedHashMap<String, Realm>());
	private final Map<String, Channel> channels = Collections.synchronizedMap(new LinkedHashMap<String, Channel>());
	private final Map<String, Dialogue> dialogues = Collections.synchronizedMap(new LinkedHashMap<String, Dialogue>());
	// Guarded by this.
	private final List<Conversation> conversations = new ArrayList<Conversation>();
	/**
	 * A plain map, read and written only under the session's lock: in the queue and dialogue
	 * handlers, the two queue getters and ended().
	 */
	private final Map<String, AudienceQueue> audienceQueues = new LinkedHashMap<String, AudienceQueue>();

	/**
	 * Copy-on-write lists let a listener add or remove itself while an event is being dispatched.
	 */
	private final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<SessionListener>();
	private final List<ActivityStatusListener> activityStatusListeners = new CopyOnWriteArrayList<ActivityStatusListener>();

	public Session(AbstractTransport transport) {
		this.transport = transport;
		// Only a close or a connection error matters here, and both reset the model through
		// ended().
		transport.addTransportStatusListener(new TransportStatusListener() {
			@Override public void onOpening(AbstractTransport t) {}
			@Override public void onOpen(AbstractTransport t) {}
			@Override public void onInvalidSession(AbstractTransport t) {}

			@Override
			public void onClose(AbstractTransport t) {
				ended();
			}

			@Override
			public void onConnectionError(AbstractTransport t, Throwable rootCause) {
				ended();
			}
		});
		transport.addEventListener(SessionCreated.class, new TransportEventListener<SessionCreated>() {
			@Override
			public void onEvent(SessionCreated e) {
				// A SessionCreated that arrives when the session is not STARTING, for example
				// after endSession, is ignored and so cannot revive it.
				if (status != Status.STARTING)
					return;
				userId = e.getUserId();
				userAuth = e.getUserAuth();
				// Storing the user's own attributes is what gives getHighlightTokens the name to
				// look for.
				updateUser(userId, e.getUserAttrs());
				wasEstablished = true;
				// The status is set before the listeners run, so isEstablished, and therefore
				// setIdle, already work inside onSessionEstablished.
				status = Status.ESTABLISHED;
				for (SessionListener l : sessionListeners)
					l.onSessionEstablished(Session.this);
			}
		});
		transport.addEventListener(SessionLoaded.class, new TransportEventListener<SessionLoaded>() {
			@Override
			public void onEvent(SessionLoaded e) {
				attributesLoaded = true;
				for (SessionListener l : sessionListeners)
					l.onAttributesLoaded(Session.this);
			}
		});
		transport.addEventListener(Error.class, new TransportEventListener<Error>() {
			@Override
			public void onEvent(Error e) {
				for (SessionListener l : sessionListeners)
					l.onError(Session.this, e);
			}
		});
		transport.addEventListener(RealmFound.class, new TransportEventListener<RealmFound>() {
			@Override
			public void onEvent(RealmFound e) {
				// The realm is created even without attributes, and its name stays null until some
				// later RealmFound carries one.
				Realm realm = findOrCreateRealm(e.getRealmId());
				if (e.getRealmAttrs() != null)
					realm.setName(e.getRealmAttrs().getName());
			}
		});
		transport.addEventListener(ChannelJoined.class, new TransportEventListener<ChannelJoined>() {
			@Override
			public void onEvent(ChannelJoined e) {
				Channel channel = channels.get(e.getChannelId());
				// A ChannelJoined for a channel already held only refreshes its attributes; no
				// second entry and no second onChannelCreated.
				if (channel != null) {
					channel.setAttrs(e.getChannelAttrs());
					return;
				}
				// The realm comes from the realms already found and is null for an id no
				// RealmFound has named.
				channel = new Channel(Session.this, e.getChannelId(), realms.get(e.getRealmId()));
				channel.setAttrs(e.getChannelAttrs());
				// The map and the list change together under the lock, so getConversations never
				// sees the channel in one and not the other.
				synchronized (Session.this) {
					channels.put(channel.getId(), channel);
					conversations.add(channel);
				}
				for (SessionListener l : sessionListeners)
					l.onChannelCreated(Session.this, channel);
			}
		});
		transport.addEventListener(ChannelParted.class, new TransportEventListener<ChannelParted>() {
			@Override
			public void onEvent(ChannelParted e) {
				Channel channel;
				synchronized (Session.this) {
					// An unknown id gives null; the list holds no nulls, so removing null leaves
					// it as it was, and no listener is called.
					channel = channels.remove(e.getChannelId());
					conversations.remove(channel);
				}
				if (channel != null) {
					for (SessionListener l : sessionListeners)
						l.onChannelDestroyed(Session.this, channel);
				}
			}
		});
		transport.addEventListener(ChannelFound.class, new TransportEventListener<ChannelFound>() {
			@Override
			public void onEvent(ChannelFound e) {
				Channel channel = channels.get(e.getChannelId());
				// A ChannelFound for a channel not joined is ignored.
				if (channel == null)
					return;
				channel.setAttrs(e.getChannelAttrs());
				// The realm is replaced only when the event names one.
				if (e.getRealmId() != null)
					channel.setRealm(realms.get(e.getRealmId()));
				// The new members are built apart first, then swapped in below in one step under
				// the map's lock.
				Map<String, Member> members = new LinkedHashMap<String, Member>();
				if (e.getMembers() != null) {
					for (Map.Entry<String, Members.Parameters> m : e.getMembers().entrySet()) {
						User user = updateUser(m.getKey(), m.getValue().getUserAttrs());
						members.put(m.getKey(), new Member(user, isOperator(m.getValue().getMemberAttrs())));
					}
				}
				synchronized (channel.getMembers()) {
					channel.getMembers().clear();
					channel.getMembers().putAll(members);
				}
				// The flag is set only after the members are in place, so a listener that checks
				// isDescribed finds them.
				channel.setDescribed();
				for (ChannelListener l : channel.getChannelListeners())
					l.onMembersUpdated(channel);
			}
		});
		transport.addEventListener(ChannelUpdated.class, new TransportEventListener<ChannelUpdated>() {
			@Override
			public void onEvent(ChannelUpdated e) {
				Channel channel = channels.get(e.getChannelId());
				if (channel != null) {
					channel.setAttrs(e.getChannelAttrs());
					for (ChannelListener l : channel.getChannelListeners())
						l.onAttributesUpdated(channel);
				}
			}
		});
		transport.addEventListener(MemberJoined.class, new TransportEventListener<MemberJoined>() {
			@Override
			public void onEvent(MemberJoined e) {
				Channel channel = channels.get(e.getChannelId());
				if (channel == null)
					return;
				Member member = new Member(updateUser(e.getUserId(), e.getUserAttrs()),
						isOperator(e.getMemberAttrs()));
				// A second join for the same user id replaces the old Member object.
				channel.getMembers().put(e.getUserId(), member);
				for (ChannelListener l : channel.getChannelListeners())
					l.onMemberJoined(channel, member);
			}
		});
		transport.addEventListener(MemberParted.class, new TransportEventListener<MemberParted>() {
			@Override
			public void onEvent(MemberParted e) {
				Channel channel = channels.get(e.getChannelId());
				// An unknown channel or a user who is not a member removes nothing and calls no
				// listener.
				Member member = channel == null ? null : channel.getMembers().remove(e.getUserId());
				if (member != null) {
					for (ChannelListener l : channel.getChannelListeners())
						l.onMemberParted(channel, member);
				}
			}
		});
		transport.addEventListener(MemberUpdated.class, new TransportEventListener<MemberUpdated>() {
			@Override
			public void onEvent(MemberUpdated e) {
				Channel channel = channels.get(e.getChannelId());
				Member member = channel == null ? null : channel.getMembers().get(e.getUserId());
				// Events without member attributes are ignored. When attributes are present but
				// their operator field is null, isOperator gives false and clears the flag.
				if (member != null && e.getMemberAttrs() != null) {
					member.setOperator(isOperator(e.getMemberAttrs()));
					for (ChannelListener l : channel.getChannelListeners())
						l.onMemberUpdated(channel, member);
				}
			}
		});
		transport.addEventListener(DialogueJoined.class, new TransportEventListener<DialogueJoined>() {
			@Override
			public void onEvent(DialogueJoined e) {
				// The peer's attributes are stored first, so onDialogueCreated listeners already
				// see its name.
				updateUser(e.getUserId(), e.getUserAttrs());
				AudienceQueue queue;
				synchronized (Session.this) {
					// An event without a queue id, or with an unknown one, gives a null queue, and
					// the dialogue is then looked up or made without one.
					queue = e.getQueueId() == null ? null : audienceQueues.get(e.getQueueId());
				}
				findOrCreateDialogue(e.getUserId(), queue);
			}
		});
		transport.addEventListener(DialogueParted.class, new TransportEventListener<DialogueParted>() {
			@Override
			public void onEvent(DialogueParted e) {
				// Drops the dialogue from the local model, calling onDialogueDestroyed when it was
				// held.
				removeDialogue(e.getUserId());
			}
		});
		transport.addEventListener(QueueJoined.class, new TransportEventListener<QueueJoined>() {
			@Override
			public void onEvent(QueueJoined e) {
				AudienceQueue queue;
				// Records whether the queue is new, so the listeners, called outside the lock,
				// hear created or updated accordingly.
				boolean created = false;
				synchronized (Session.this) {
					queue = audienceQueues.get(e.getQueueId());
					if (queue == null) {
						queue = new AudienceQueue(e.getQueueId(), realms.get(e.getRealmId()));
						audienceQueues.put(queue.getId(), queue);
						created = true;
					}
					if (e.getQueueAttrs() != null)
						queue.setAttrs(e.getQueueAttrs());
				}
				for (SessionListener l : sessionListeners) {
					if (created)
						l.onAudienceQueueCreated(Session.this, queue);
					else
						l.onAudienceQueueUpdated(Session.this, queue);
				}
			}
		});
		transport.addEventListener(QueueUpdated.class, new TransportEventListener<QueueUpdated>() {
			@Override
			public void onEvent(QueueUpdated e) {
				AudienceQueue queue;
				synchronized (Session.this) {
					queue = audienceQueues.get(e.getQueueId());
					// Returning here releases the lock; an unknown queue or an event without
					// attributes calls no listener.
					if (queue == null || e.getQueueAttrs() == null)
						return;
					queue.setAttrs(e.getQueueAttrs());
				}
				for (SessionListener l : sessionListeners)
					l.onAudienceQueueUpdated(Session.this, queue);
			}
		});
		transport.addEventListener(UserFound.class, new TransportEventListener<UserFound>() {
			@Override
			public void onEvent(UserFound e) {
				// UserFound and UserUpdated are handled alike: both store the attributes and call
				// onUserUpdated.
				userUpdated(e.getUserId(), e.getUserAttrs());
			}
		});
		transport.addEventListener(UserUpdated.class, new TransportEventListener<UserUpdated>() {
			@Override
			public void onEvent(UserUpdated e) {
				userUpdated(e.getUserId(), e.getUserAttrs());
			}
		});
		transport.addEventListener(MessageReceived.class, new TransportEventListener<MessageReceived>() {
			@Override
			public void onEvent(MessageReceived e) {
				Conversation conversation;
				if (e.getChannelId() != null) {
					// A message for a channel not joined finds no conversation and is dropped
					// below.
					conversation = channels.get(e.getChannelId());
				} else {
					// A message from a peer not yet known opens the dialogue, named as the sender.
					User peer = findOrCreateUser(e.getUserId());
					// Only a message sent by the peer itself may name the peer; a message from any
					// other sender leaves the name alone.
					if (peer.getName() == null && e.getUserId().equals(e.getMessageUserId()))
						peer.setName(e.getMessageUserName());
					conversation = findOrCreateDialogue(e.getUserId(), null);
				}
				if (conversation == null)
					return;
				Message message = new Message(e.getMessageId(), e.getPayload());
				message.setUserId(e.getMessageUserId());
				message.setUserName(e.getMessageUserName());
				// The server time is in seconds and may be fractional: 1.5 becomes new Date(1500),
				// that is 1500 ms.
				if (e.getMessageTime() != null)
					message.setTime(new Date((long) (e.getMessageTime() * 1000)));
				// History is held back until HistoryLoaded so the listeners get one sorted batch;
				// live messages go out at once.
				if (e.isHistory())
					conversation.addHistoryMessage(message);
				else
					conversation.addMessage(message);
			}
		});
		transport.addEventListener(HistoryLoaded.class, new TransportEventListener<HistoryLoaded>() {
			@Override
			public void onEvent(HistoryLoaded e) {
				// The event names a channel or a peer; when neither is held, nothing is delivered.
				Conversation conversation = e.getChannelId() != null
						? channels.get(e.getChannelId()) : dialogues.get(e.getUserId());
				if (conversation != null)
					conversation.historyLoaded();
			}
		});
	}

	public Status getStatus() {
		return status;
	}

	public boolean isEstablished() {
		return status == Status.ESTABLISHED;
	}

	/** True once the server has sent the session's initial state. */
	public boolean isAttributesLoaded() {
		return attributesLoaded;
	}

	public AbstractTransport getTransport() {
		return transport;
	}

	public void setAcceptedMessageTypes(String[] acceptedMessageTypes) {
		this.acceptedMessageTypes = acceptedMessageTypes;
	}

	public SessionCreationMethod getSessionCreationMethod() {
		return sessionCreationMethod;
	}

	public void setSessionCreationMethod(SessionCreationMethod sessionCreationMethod) {
		this.sessionCreationMethod = sessionCreationMethod;
	}

	/**
	 * Opens the transport and asks for a session with the creation method's credentials. A
	 * failure goes back to VIRGIN and closes the transport; the Error reaches onError.
	 */
	public void startSession() {
		// STARTING is set before anything is sent, so the SessionCreated handler accepts the
		// answer.
		status = Status.STARTING;
		CreateSession createSession = new CreateSession();
		sessionCreationMethod.fill(createSession);
		createSession.setMessageTypes(acceptedMessageTypes);
		createSession.setAckListener(new SimpleAckListener() {
			@Override
			public void onReady(boolean success) {
				// A failure counts only while still STARTING. ended() sets VIRGIN before close, so
				// the ended() that onClose then calls returns at once.
				if (!success && status == Status.STARTING) {
					ended();
					transport.close();
				}
			}
		});
		transport.open();
		// The request is enqueued right after open; the transport holds it until the connection is
		// ready.
		transport.enqueue(createSession);
	}

	/**
	 * Closes the session on the server, then the transport; its close brings the status back to
	 * VIRGIN. Without an open transport that happens at once.
	 */
	public void endSession() {
		if (transport.isOpen()) {
			// The status stays ENDING until the transport's close calls ended().
			status = Status.ENDING;
			CloseSession closeSession = new CloseSession();
			closeSession.setAckListener(new SimpleAckListener() {
				@Override
				public void onReady(boolean success) {
					// Closes whether the server accepted the request or not, unless the transport
					// has already closed.
					if (transport.isOpen())
						transport.close();
				}
			});
			transport.enqueue(closeSession);
		} else {
			// A transport still connecting is stopped, so it does not send the held CreateSession.
			if (status == Status.STARTING)
				transport.close();
			// ended() does nothing when the status is already VIRGIN, so a second call from
			// onClose has no effect.
			ended();
		}
	}

	public String getUserId() {
		return userId;
	}

	public String getUserAuth() {
		return userAuth;
	}

	/** Null for a user the session has not seen. */
	public User getUser(String id) {
		return users.get(id);
	}

	/** Channels and dialogues in the order they were created; a copy. */
	public synchronized List<Conversation> getConversations() {
		// The copy is taken under the lock, so the caller can iterate it while events keep
		// changing the session.
		return new ArrayList<Conversation>(conversations);
	}

	/**
	 * A live synchronized map; iterating it needs its own lock.
	 */
	public Map<String, Channel> getChannels() {
		return channels;
	}

	/** Dialogues by peer user id. */
	public Map<String, Dialogue> getDialogues() {
		return dialogues;
	}

	public Map<String, Realm> getRealms() {
		return realms;
	}

	public synchronized List<AudienceQueue> getAudienceQueues() {
		return new ArrayList<AudienceQueue>(audienceQueues.values());
	}

	public synchronized int getTotalAudienceQueueLength() {
		int total = 0;
		// For example, queues of lengths 3 and 4 give 7.
		for (AudienceQueue queue : audienceQueues.values())
			total += queue.getLength();
		return total;
	}

	/** Words that make a channel message a highlight: the user's own name. */
	public List<String> getHighlightTokens() {
		List<String> tokens = new ArrayList<String>();
		// Empty until the user's own record has a name, so until then no channel message counts as
		// a highlight.
		User user = users.get(userId);
		if (user != null && user.getName() != null)
			tokens.add(user.getName());
		return tokens;
	}

	public Conversation findConversation(Conversation.WrappedId wid) {
		if (wid instanceof Channel.WrappedId)
			return channels.get(wid.getId());
		if (wid instanceof Dialogue.WrappedId)
			return dialogues.get(wid.getId());
		// Null for a null id and for any WrappedId that is neither a Channel nor a Dialogue one.
		return null;
	}

	/**
	 * A channel not joined is joined on the server; a dialogue not open is opened here. Either
	 * way the created callback follows.
	 */
	public void joinConversation(Conversation.WrappedId wid) {
		if (wid instanceof Channel.WrappedId) {
			// For a channel already joined nothing is sent; otherwise the channel appears once the
			// ChannelJoined event arrives.
			if (!channels.containsKey(wid.getId())) {
				JoinChannel joinChannel = new JoinChannel();
				joinChannel.setChannelId(wid.getId());
				transport.enqueue(joinChannel);
			}
		} else if (wid instanceof Dialogue.WrappedId) {
			findOrCreateDialogue(wid.getId(), null);
		}
	}

	/** Drops the dialogue here only; the server keeps it. */
	public void removeDialogue(String peerUserId) {
		Dialogue dialogue;
		synchronized (this) {
			// Removed from the map and the list together under the lock, as in ChannelParted.
			dialogue = dialogues.remove(peerUserId);
			conversations.remove(dialogue);
		}
		if (dialogue != null) {
			for (SessionListener l : sessionListeners)
				l.onDialogueDestroyed(this, dialogue);
		}
	}

	public void describeUser(String userId, AckListener ackListener) {
		DescribeUser describeUser = new DescribeUser();
		describeUser.setUserId(userId);
		describeUser.setAckListener(ackListener);
		transport.enqueue(describeUser);
	}

	/** Tells the server whether the user is idle; only within an established session. */
	public void setIdle(boolean idle) {
		// Outside ESTABLISHED the call sends nothing.
		if (isEstablished()) {
			UpdateSession updateSession = new UpdateSession();
			updateSession.setIdle(idle);
			transport.enqueue(updateSession);
		}
	}

	public void addSessionListener(SessionListener listener) {
		sessionListeners.add(listener);
	}

	public void removeSessionListener(SessionListener listener) {
		sessionListeners.remove(listener);
	}

	public void addActivityStatusListener(ActivityStatusListener listener) {
		activityStatusListeners.add(listener);
	}

	public void removeActivityStatusListener(ActivityStatusListener listener) {
		activityStatusListeners.remove(listener);
	}

	User findOrCreateUser(String id) {
		// Locks the map across the lookup and the put, so two threads asking for the same id get
		// the same User.
		synchronized (users) {
			User user = users.get(id);
			if (user == null) {
				user = new User(id);
				users.put(id, user);
			}
			return user;
		}
	}

	void fireActivityStatus(Conversation conversation, Conversation.ActivityStatus status, Message message) {
		for (ActivityStatusListener l : activityStatusListeners) {
			// The listeners hear only the new level: HIGHLIGHT goes to onHighlight, anything else
			// to onUnread.
			if (status == Conversation.ActivityStatus.HIGHLIGHT)
				l.onHighlight(conversation, message);
			else
				l.onUnread(conversation, message);
		}
	}

	void fireNone(Conversation conversation) {
		for (ActivityStatusListener l : activityStatusListeners)
			l.onNone(conversation);
	}

	private User updateUser(String id, UserAttrs attrs) {
		User user = findOrCreateUser(id);
		// The user is created even when there are no attributes, and then keeps its current
		// values.
		if (attrs != null)
			user.setAttrs(attrs);
		return user;
	}

	private void userUpdated(String id, UserAttrs attrs) {
		User user = updateUser(id, attrs);
		for (SessionListener l : sessionListeners)
			l.onUserUpdated(this, user);
	}

	private static boolean isOperator(ChannelMemberAttrs attrs) {
		// Only an explicit true makes an operator; null attributes or a null flag give false.
		return attrs != null && Boolean.TRUE.equals(attrs.getOperator());
	}

	private Realm findOrCreateRealm(String id) {
		synchronized (realms) {
			Realm realm = realms.get(id);
			if (realm == null) {
				realm = new Realm(id);
				realms.put(id, realm);
			}
			return realm;
		}
	}

	private Dialogue findOrCreateDialogue(String peerUserId, AudienceQueue queue) {
		Dialogue dialogue;
		synchronized (this) {
			dialogue = dialogues.get(peerUserId);
			if (dialogue != null) {
				// An existing dialogue with no queue given is returned without telling any
				// listener.
				if (queue == null)
					return dialogue;
				// An existing dialogue given its queue is told as a created one, so it is opened.
				dialogue.setAudienceQueue(queue);
			} else {
				dialogue = new Dialogue(this, peerUserId);
				dialogue.setAudienceQueue(queue);
				dialogues.put(peerUserId, dialogue);
				conversations.add(dialogue);
			}
		}
		// Listeners run outside the lock, for a new dialogue and for an existing one that has just
		// been given its queue.
		for (SessionListener l : sessionListeners)
			l.onDialogueCreated(this, dialogue);
		return dialogue;
	}

	// Back to VIRGIN with nothing held; onSessionEnded only for a session that was established.
	private void ended() {
		boolean notify;
		synchronized (this) {
			// Already VIRGIN means nothing is held and nobody is told, so repeated calls are
			// harmless.
			if (status == Status.VIRGIN)
				return;
			notify = wasEstablished;
			wasEstablished = false;
			// All state is reset under the lock, so getConversations and the queue getters see
			// either the full model or an empty one.
			attributesLoaded = false;
			status = Status.VIRGIN;
			conversations.clear();
			channels.clear();
			dialogues.clear();
			realms.clear();
			users.clear();
			audienceQueues.clear();
		}
		// Listeners are called after the lock is released.
		if (notify) {
			for (SessionListener l : sessionListeners)
				l.onSessionEnded(this);
		}
	}
}
