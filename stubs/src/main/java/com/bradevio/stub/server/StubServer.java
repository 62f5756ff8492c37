// Stand-in for the chat server, which can't be had here: a WebSocket server speaking the client's JSON protocol and
// doing the work of each action on the in-memory State seeded from a data file.
package com.bradevio.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.bradevio.stub.server.State.bool;
import static com.bradevio.stub.server.State.str;

public class StubServer extends WebSocketServer {

	/** A connection's chat session: its user once created, and the message types it accepts (null: all). */
	private static class Sess {
		State.User user;
		Set<String> types;
	}

	private final State state;
	/** The connection whose action is being handled, and that action's id until an event has acknowledged it. */
	private WebSocket current;
	private Long currentActionId;

	public StubServer(InetSocketAddress address, String seedFile) {
		super(address);
		setReuseAddr(true);
		try {
			state = State.load(seedFile);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read seed file " + seedFile, e);
		}
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
		String seedFile = args.length > 1 ? args[1]
				: new File("stubs/seed.json").exists() ? "stubs/seed.json" : "seed.json";
		new StubServer(new InetSocketAddress(port), seedFile).run();
	}

	@Override
	public void onStart() {
		System.out.println("StubServer listening on port " + getPort());
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		conn.setAttachment(new Sess());
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		synchronized (state) {
			current = null;
			endSession(conn);
		}
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		System.err.println("StubServer: " + ex);
	}

	@Override
	public void onMessage(WebSocket conn, String text) {
		JsonObject a = null;
		try {
			a = JsonParser.parseString(text).getAsJsonObject();
		} catch (RuntimeException e) {
			// answered below as an invalid action
		}
		synchronized (state) {
			current = conn;
			JsonElement id = a == null ? null : a.get("action_id");
			currentActionId = id == null || id.isJsonNull() ? null : id.getAsLong();
			try {
				if (a == null) {
					error("invalid_action", "not a JSON object");
				} else {
					handle(conn, a);
				}
			} catch (RuntimeException e) {
				error("invalid_action", e.toString());
			}
			current = null;
		}
	}

	private void handle(WebSocket conn, JsonObject a) {
		String action = str(a, "action");
		State.User u = sess(conn).user;
		if (u == null && !"create_session".equals(action)) {
			error("access_denied", "no session");
			return;
		}
		switch (action == null ? "" : action) {
		case "create_session": createSession(conn, a); break;
		case "close_session": emit(conn, event("session_closed")); endSession(conn); break;
		case "join_channel": joinChannel(u, a); break;
		case "part_channel": partChannel(u, a); break;
		case "send_message": sendMessage(u, a); break;
		case "load_history": loadHistory(conn, u, a); break;
		case "describe_user": describeUser(conn, a); break;
		case "describe_channel": describeChannel(conn, a); break;
		case "search": search(conn, a); break;
		case "describe_access": describeAccess(conn, a); break;
		case "verify_identity": verifyIdentity(conn, a); break;
		case "create_identity": createIdentity(conn, u, a); break;
		case "delete_identity": deleteIdentity(conn, u, a); break;
		case "update_queue": updateQueue(u, a); break;
		case "request_audience": requestAudience(conn, u, a); break;
		case "accept_audience": acceptAudience(u, a); break;
		case "update_member": updateMember(u, a); break;
		case "remove_member": removeMember(u, a); break;
		case "update_session": updateSession(conn, u, a); break;
		case "hide_dialogue": hideDialogue(u, a); break;
		default: error("invalid_action", "unknown action " + action);
		}
	}

	private void createSession(WebSocket conn, JsonObject a) {
		State.User u;
		String type = str(a, "identity_type");
		String name = str(a, "identity_name");
		String auth = str(a, "identity_auth");
		if (a.has("user_id")) {
			u = state.users.get(str(a, "user_id"));
			if (u != null && !u.auth.equals(str(a, "user_auth"))) {
				u = null;
			}
		} else if (bool(a, "create_user")) {
			String key = str(a, "access_key");
			String[] invite = key == null || key.isEmpty() ? null : state.invites.get(key);
			if (invite == null && key != null && !key.isEmpty()) {
				error("access_denied", "invalid access key");
				return;
			}
			if (state.findOwner(type, name) != null) {
				error("identity_already_exists", name + " is taken");
				return;
			}
			u = new State.User();
			u.id = state.newId();
			u.auth = state.newAuth();
			u.password = auth;
			u.name = str(a.getAsJsonObject("user_attrs"), "name");
			u.identities.add(new State.Identity(type, name));
			state.users.put(u.id, u);
			if (invite != null) {
				addMember(state.channels.get(invite[0]), u);
			}
		} else {
			u = state.findOwner(type, name);
			if (u != null && (auth == null || !auth.equals(u.password))) {
				u = null;
			}
		}
		if (u == null || u.deleted) {
			error("access_denied", "wrong credentials");
			return;
		}
		boolean wasConnected = connected(u);
		Sess s = sess(conn);
		s.user = u;
		s.types = null;
		if (a.has("message_types")) {
			s.types = new HashSet<String>();
			for (JsonElement t : a.getAsJsonArray("message_types")) {
				s.types.add(t.getAsString());
			}
		}
		if (!wasConnected) {
			u.idleSince = null;
		}
		JsonObject ev = event("session_created");
		ev.addProperty("user_id", u.id);
		ev.addProperty("user_auth", u.auth);
		ev.add("user_attrs", attrs(u));
		emit(conn, ev);
		for (State.Realm r : state.realms.values()) {
			ev = event("realm_found");
			ev.addProperty("realm_id", r.id);
			ev.add("realm_attrs", state.realmAttrs(r.id));
			emit(conn, ev);
		}
		for (State.Channel c : state.channels.values()) {
			if (c.members.containsKey(u.id)) {
				emit(conn, channelJoined(c));
			}
		}
		for (State.Dialogue d : state.dialogues.values()) {
			if ((u.id.equals(d.a) || u.id.equals(d.b)) && !d.hidden.contains(u.id)) {
				emit(conn, dialogueJoined(d, u.id));
			}
		}
		for (State.Queue q : state.queues.values()) {
			if (q.agents.contains(u.id)) {
				ev = event("queue_joined");
				ev.addProperty("queue_id", q.id);
				ev.addProperty("realm_id", q.realmId);
				ev.add("queue_attrs", state.queueAttrs(q));
				emit(conn, ev);
			}
		}
		emit(conn, event("session_loaded"));
		if (!wasConnected) {
			presence(u);
		}
	}

	private void endSession(WebSocket conn) {
		Sess s = sess(conn);
		State.User u = s == null ? null : s.user;
		if (u == null) {
			return;
		}
		s.user = null;
		if (connected(u)) {
			return;
		}
		u.idleSince = null;
		for (State.Queue q : state.queues.values()) {
			if (q.waiting.remove(u.id)) {
				queueUpdated(q);
			}
		}
		presence(u);
	}

	private void joinChannel(State.User u, JsonObject a) {
		String key = str(a, "access_key");
		State.Channel c;
		if (key != null) {
			String[] invite = state.invites.get(key);
			if (invite == null) {
				error("access_denied", "invalid access key");
				return;
			}
			c = state.channels.get(invite[0]);
		} else {
			c = channel(a);
			if (c == null) {
				return;
			}
		}
		if (c.members.containsKey(u.id)) {
			toUser(u.id, channelJoined(c));
		} else {
			addMember(c, u);
		}
	}

	private void partChannel(State.User u, JsonObject a) {
		State.Channel c = channel(a);
		if (c != null && member(c, u.id)) {
			removeMember(c, u);
		}
	}

	private void addMember(State.Channel c, State.User u) {
		c.members.put(u.id, false);
		toUser(u.id, channelJoined(c));
		JsonObject ev = event("member_joined");
		ev.addProperty("channel_id", c.id);
		ev.addProperty("user_id", u.id);
		ev.add("user_attrs", attrs(u));
		ev.add("member_attrs", memberAttrs(false));
		for (String m : c.members.keySet()) {
			if (!m.equals(u.id)) {
				toUser(m, ev);
			}
		}
		post(c, u, "info_join", infoPayload(u));
	}

	private void removeMember(State.Channel c, State.User u) {
		c.members.remove(u.id);
		JsonObject ev = event("channel_parted");
		ev.addProperty("channel_id", c.id);
		toUser(u.id, ev);
		ev = event("member_parted");
		ev.addProperty("channel_id", c.id);
		ev.addProperty("user_id", u.id);
		for (String m : c.members.keySet()) {
			toUser(m, ev);
		}
		post(c, u, "info_part", infoPayload(u));
	}

	private void post(State.Channel c, State.User from, String type, JsonObject payload) {
		State.Msg m = state.newMessage(from, type, payload);
		c.history.add(m);
		JsonObject ev = message(m);
		ev.addProperty("channel_id", c.id);
		for (String id : c.members.keySet()) {
			for (WebSocket s : sessions(id)) {
				if (wants(s, type)) {
					emit(s, ev);
				}
			}
		}
	}

	private void sendMessage(State.User u, JsonObject a) {
		String type = str(a, "message_type");
		JsonObject payload = a.getAsJsonObject("payload");
		if (a.has("channel_id")) {
			State.Channel c = channel(a);
			if (c != null && member(c, u.id)) {
				post(c, u, type, payload);
			}
			return;
		}
		State.User peer = user(a);
		if (peer == null) {
			return;
		}
		if (peer.deleted) {
			error("access_denied", "user " + peer.id + " is deleted");
			return;
		}
		State.Dialogue d = state.dialogue(u.id, peer.id, true);
		show(d, u.id);
		show(d, peer.id);
		State.Msg m = state.newMessage(u, type, payload);
		d.history.add(m);
		deliver(d, m, u.id);
		deliver(d, m, peer.id);
	}

	private void show(State.Dialogue d, String userId) {
		if (d.hidden.remove(userId)) {
			for (WebSocket s : sessions(userId)) {
				send(s, dialogueJoined(d, userId));
			}
		}
	}

	private void deliver(State.Dialogue d, State.Msg m, String userId) {
		JsonObject ev = message(m);
		ev.addProperty("user_id", d.peer(userId));
		for (WebSocket s : sessions(userId)) {
			if (wants(s, m.type)) {
				emit(s, ev);
			}
		}
	}

	private void loadHistory(WebSocket conn, State.User u, JsonObject a) {
		List<State.Msg> history;
		String field;
		String id;
		if (a.has("channel_id")) {
			State.Channel c = channel(a);
			if (c == null || !member(c, u.id)) {
				return;
			}
			history = c.history;
			field = "channel_id";
			id = c.id;
		} else {
			State.User peer = user(a);
			if (peer == null) {
				return;
			}
			State.Dialogue d = state.dialogue(u.id, peer.id, false);
			history = d == null ? new ArrayList<State.Msg>() : d.history;
			field = "user_id";
			id = peer.id;
		}
		String before = str(a, "message_id");
		int max = a.has("history_length") ? a.get("history_length").getAsInt() : 20;
		List<State.Msg> batch = new ArrayList<State.Msg>();
		for (int i = history.size() - 1; i >= 0 && batch.size() < max; i--) {
			State.Msg m = history.get(i);
			if ((before == null || m.id.compareTo(before) < 0) && accepts(conn, m.type)) {
				batch.add(0, m);
			}
		}
		for (State.Msg m : batch) {
			JsonObject ev = message(m);
			ev.addProperty(field, id);
			ev.addProperty("history", true);
			send(conn, ev);
		}
		JsonObject done = event("history_loaded");
		done.addProperty(field, id);
		done.addProperty("history_length", batch.size());
		emit(conn, done);
	}

	private void describeUser(WebSocket conn, JsonObject a) {
		State.User u = user(a);
		if (u != null) {
			JsonObject ev = event("user_found");
			ev.addProperty("user_id", u.id);
			ev.add("user_attrs", attrs(u));
			emit(conn, ev);
		}
	}

	private void describeChannel(WebSocket conn, JsonObject a) {
		State.Channel c = channel(a);
		if (c == null) {
			return;
		}
		JsonObject members = new JsonObject();
		for (Map.Entry<String, Boolean> m : c.members.entrySet()) {
			JsonObject p = new JsonObject();
			p.add("user_attrs", attrs(state.users.get(m.getKey())));
			p.add("member_attrs", memberAttrs(m.getValue()));
			members.add(m.getKey(), p);
		}
		JsonObject ev = event("channel_found");
		ev.addProperty("channel_id", c.id);
		ev.addProperty("realm_id", c.realmId);
		ev.add("channel_attrs", state.channelAttrs(c));
		ev.add("members", members);
		emit(conn, ev);
	}

	private void search(WebSocket conn, JsonObject a) {
		String term = String.valueOf(str(a, "search_term")).toLowerCase();
		JsonObject channels = new JsonObject();
		for (State.Channel c : state.channels.values()) {
			if (matches(c.name, term)) {
				JsonObject p = new JsonObject();
				p.add("channel_attrs", state.channelAttrs(c));
				p.addProperty("realm_id", c.realmId);
				channels.add(c.id, p);
			}
		}
		JsonObject users = new JsonObject();
		for (State.User u : state.users.values()) {
			if (matches(u.name, term) || matches(u.realname, term)) {
				JsonObject p = new JsonObject();
				p.add("user_attrs", attrs(u));
				users.add(u.id, p);
			}
		}
		JsonObject ev = event("search_results");
		ev.add("channels", channels);
		ev.add("users", users);
		emit(conn, ev);
	}

	private static boolean matches(String value, String term) {
		return value != null && value.toLowerCase().contains(term);
	}

	private void describeAccess(WebSocket conn, JsonObject a) {
		String[] invite = state.invites.get(String.valueOf(str(a, "access_key")));
		if (invite == null) {
			error("access_denied", "invalid access key");
			return;
		}
		State.Channel c = state.channels.get(invite[0]);
		JsonObject ev = event("access_found");
		ev.addProperty("channel_id", c.id);
		ev.add("user_attrs", attrs(state.users.get(invite[1])));
		ev.add("channel_attrs", state.channelAttrs(c));
		ev.add("realm_attrs", state.realmAttrs(c.realmId));
		emit(conn, ev);
	}

	private void verifyIdentity(WebSocket conn, JsonObject a) {
		String[] key = state.verifyKeys.get(String.valueOf(str(a, "access_key")));
		State.User owner = key == null ? null : state.findOwner(key[0], key[1]);
		if (owner == null) {
			error("access_denied", "invalid verify key");
			return;
		}
		State.findIdentity(owner, key[0], key[1]).verified = bool(a, "identity_accept");
		emit(conn, identityUpdated(key[0], key[1]));
	}

	private void createIdentity(WebSocket conn, State.User u, JsonObject a) {
		String type = str(a, "identity_type");
		String name = str(a, "identity_name");
		State.User owner = state.findOwner(type, name);
		if (owner != null && owner != u) {
			error("identity_already_exists", name + " is taken");
			return;
		}
		if (owner == null) {
			u.identities.add(new State.Identity(type, name));
		}
		emit(conn, identityUpdated(type, name));
	}

	private void deleteIdentity(WebSocket conn, State.User u, JsonObject a) {
		String type = str(a, "identity_type");
		String name = str(a, "identity_name");
		u.identities.remove(State.findIdentity(u, type, name));
		emit(conn, identityUpdated(type, name));
	}

	private void updateQueue(State.User u, JsonObject a) {
		State.Queue q = agentQueue(u, a);
		if (q != null) {
			q.closed = bool(a.getAsJsonObject("queue_attrs"), "closed");
			queueUpdated(q);
		}
	}

	private void requestAudience(WebSocket conn, State.User u, JsonObject a) {
		State.Queue q = queue(a);
		if (q == null) {
			return;
		}
		if (q.closed) {
			error("access_denied", "queue is closed");
			return;
		}
		if (!q.waiting.contains(u.id)) {
			q.waiting.add(u.id);
		}
		queueUpdated(q);
		if (currentActionId != null) {
			JsonObject ev = event("queue_updated");
			ev.addProperty("queue_id", q.id);
			ev.add("queue_attrs", state.queueAttrs(q));
			emit(conn, ev);
		}
	}

	private void acceptAudience(State.User u, JsonObject a) {
		State.Queue q = agentQueue(u, a);
		if (q == null) {
			return;
		}
		if (q.waiting.isEmpty()) {
			error("not_found", "queue is empty");
			return;
		}
		String customer = q.waiting.remove(0);
		State.Dialogue d = state.dialogue(u.id, customer, true);
		d.queueId = q.id;
		d.agent = u.id;
		d.hidden.remove(u.id);
		d.hidden.remove(customer);
		toUser(u.id, dialogueJoined(d, u.id));
		toUser(customer, dialogueJoined(d, customer));
		queueUpdated(q);
	}

	private void updateMember(State.User u, JsonObject a) {
		State.Channel c = operatorChannel(u, a);
		State.User target = c == null ? null : user(a);
		if (target == null || !member(c, target.id)) {
			return;
		}
		boolean operator = bool(a.getAsJsonObject("member_attrs"), "operator");
		c.members.put(target.id, operator);
		JsonObject ev = event("member_updated");
		ev.addProperty("channel_id", c.id);
		ev.addProperty("user_id", target.id);
		ev.add("member_attrs", memberAttrs(operator));
		for (String m : c.members.keySet()) {
			toUser(m, ev);
		}
	}

	private void removeMember(State.User u, JsonObject a) {
		State.Channel c = operatorChannel(u, a);
		State.User target = c == null ? null : user(a);
		if (target != null && member(c, target.id)) {
			removeMember(c, target);
		}
	}

	private void updateSession(WebSocket conn, State.User u, JsonObject a) {
		if (!bool(a, "idle")) {
			u.idleSince = null;
		} else if (u.idleSince == null) {
			u.idleSince = System.currentTimeMillis();
		}
		emit(conn, userUpdated(u));
		presence(u);
	}

	private void hideDialogue(State.User u, JsonObject a) {
		String peerId = str(a, "user_id");
		State.Dialogue d = peerId == null ? null : state.dialogue(u.id, peerId, false);
		if (d != null) {
			d.hidden.add(u.id);
		}
		JsonObject ev = event("dialogue_parted");
		ev.addProperty("user_id", peerId);
		toUser(u.id, ev);
	}

	// Lookups that answer the current action with an error when they find nothing.

	private State.User user(JsonObject a) {
		State.User u = state.users.get(String.valueOf(str(a, "user_id")));
		if (u == null) {
			error("not_found", "no user " + str(a, "user_id"));
		}
		return u;
	}

	private State.Channel channel(JsonObject a) {
		State.Channel c = state.channels.get(String.valueOf(str(a, "channel_id")));
		if (c == null) {
			error("not_found", "no channel " + str(a, "channel_id"));
		}
		return c;
	}

	private State.Queue queue(JsonObject a) {
		State.Queue q = state.queues.get(String.valueOf(str(a, "queue_id")));
		if (q == null) {
			error("not_found", "no queue " + str(a, "queue_id"));
		}
		return q;
	}

	private boolean member(State.Channel c, String userId) {
		if (!c.members.containsKey(userId)) {
			error("not_found", userId + " is not a member of " + c.id);
			return false;
		}
		return true;
	}

	private State.Queue agentQueue(State.User u, JsonObject a) {
		State.Queue q = queue(a);
		if (q != null && !q.agents.contains(u.id)) {
			error("access_denied", "not an agent of " + q.id);
			return null;
		}
		return q;
	}

	private State.Channel operatorChannel(State.User u, JsonObject a) {
		State.Channel c = channel(a);
		if (c != null && !Boolean.TRUE.equals(c.members.get(u.id))) {
			error("access_denied", "not an operator of " + c.id);
			return null;
		}
		return c;
	}

	// Events.

	private static JsonObject event(String name) {
		JsonObject ev = new JsonObject();
		ev.addProperty("event", name);
		return ev;
	}

	private void error(String type, String reason) {
		JsonObject ev = event("error");
		ev.addProperty("error_type", type);
		ev.addProperty("error_reason", reason);
		emit(current, ev);
	}

	private JsonObject channelJoined(State.Channel c) {
		JsonObject ev = event("channel_joined");
		ev.addProperty("channel_id", c.id);
		ev.addProperty("realm_id", c.realmId);
		ev.add("channel_attrs", state.channelAttrs(c));
		return ev;
	}

	private JsonObject dialogueJoined(State.Dialogue d, String userId) {
		State.User peer = state.users.get(d.peer(userId));
		JsonObject ev = event("dialogue_joined");
		ev.addProperty("user_id", peer.id);
		ev.add("user_attrs", attrs(peer));
		if (userId.equals(d.agent)) {
			ev.addProperty("queue_id", d.queueId);
		}
		return ev;
	}

	private JsonObject userUpdated(State.User u) {
		JsonObject ev = event("user_updated");
		ev.addProperty("user_id", u.id);
		ev.add("user_attrs", attrs(u));
		return ev;
	}

	private void presence(State.User u) {
		JsonObject ev = userUpdated(u);
		for (String id : state.related(u)) {
			toUser(id, ev);
		}
	}

	private void queueUpdated(State.Queue q) {
		JsonObject ev = event("queue_updated");
		ev.addProperty("queue_id", q.id);
		ev.add("queue_attrs", state.queueAttrs(q));
		for (String agent : q.agents) {
			toUser(agent, ev);
		}
	}

	private static JsonObject identityUpdated(String type, String name) {
		JsonObject ev = event("identity_updated");
		ev.addProperty("identity_type", type);
		ev.addProperty("identity_name", name);
		return ev;
	}

	private static JsonObject message(State.Msg m) {
		JsonObject ev = event("message_received");
		ev.addProperty("message_id", m.id);
		ev.addProperty("message_user_id", m.userId);
		ev.addProperty("message_user_name", m.userName);
		ev.addProperty("message_time", BigDecimal.valueOf(m.time));
		ev.addProperty("message_type", m.type);
		ev.add("payload", m.payload);
		return ev;
	}

	private static JsonObject infoPayload(State.User u) {
		JsonObject p = new JsonObject();
		p.addProperty("user_id", u.id);
		p.addProperty("user_name", u.name);
		return p;
	}

	private static JsonObject memberAttrs(boolean operator) {
		JsonObject o = new JsonObject();
		o.addProperty("operator", operator);
		return o;
	}

	private JsonObject attrs(State.User u) {
		return state.userAttrs(u, connected(u));
	}

	// Sessions and sending.

	private static Sess sess(WebSocket conn) {
		return conn.getAttachment();
	}

	private List<WebSocket> sessions(String userId) {
		List<WebSocket> list = new ArrayList<WebSocket>();
		for (WebSocket conn : getConnections()) {
			Sess s = sess(conn);
			if (s != null && s.user != null && s.user.id.equals(userId)) {
				list.add(conn);
			}
		}
		return list;
	}

	private boolean connected(State.User u) {
		return !sessions(u.id).isEmpty();
	}

	private static boolean accepts(WebSocket conn, String type) {
		Set<String> types = sess(conn).types;
		return types == null || types.contains(type);
	}

	/** The sender of a message always gets the copy that acknowledges it; other sessions only accepted types. */
	private boolean wants(WebSocket conn, String type) {
		return (conn == current && currentActionId != null) || accepts(conn, type);
	}

	private void toUser(String userId, JsonObject ev) {
		for (WebSocket s : sessions(userId)) {
			emit(s, ev);
		}
	}

	/** Sends ev, with the action id when it is the first event to the acting connection since the action came. */
	private void emit(WebSocket conn, JsonObject ev) {
		if (conn == current && currentActionId != null) {
			ev = ev.deepCopy();
			ev.addProperty("action_id", currentActionId);
			currentActionId = null;
		}
		send(conn, ev);
	}

	private static void send(WebSocket conn, JsonObject ev) {
		if (conn != null && conn.isOpen()) {
			conn.send(ev.toString());
		}
	}
}
