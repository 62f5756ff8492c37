// Stand-in for the chat server, which can't be had here: its data (users, realms, channels, dialogues, audience
// queues, invite and verify keys), loaded from the seed file and kept in memory only.
package com.bradevio.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class State {

	static class Identity {
		String type, name;
		boolean verified;

		Identity(String type, String name) {
			this.type = type;
			this.name = name;
		}
	}

	static class User {
		String id, auth, password, name, realname, iconurl;
		boolean admin, deleted;
		Long idleSince;
		final List<Identity> identities = new ArrayList<Identity>();
	}

	static class Realm {
		String id, name;
	}

	static class Channel {
		String id, realmId, name;
		boolean suspended;
		final Map<String, Boolean> members = new LinkedHashMap<String, Boolean>();
		final List<Msg> history = new ArrayList<Msg>();
	}

	static class Queue {
		String id, realmId, name;
		boolean closed;
		final Set<String> agents = new LinkedHashSet<String>();
		final List<String> waiting = new ArrayList<String>();
	}

	static class Dialogue {
		String a, b, queueId, agent;
		// A dialogue is hidden for a side until a message or an accepted audience shows it.
		final Set<String> hidden = new HashSet<String>();
		final List<Msg> history = new ArrayList<Msg>();

		String peer(String userId) {
			return userId.equals(a) ? b : a;
		}
	}

	static class Msg {
		String id, userId, userName, type;
		double time;
		JsonObject payload;
	}

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Realm> realms = new LinkedHashMap<String, Realm>();
	final Map<String, Channel> channels = new LinkedHashMap<String, Channel>();
	final Map<String, Queue> queues = new LinkedHashMap<String, Queue>();
	final Map<String, Dialogue> dialogues = new LinkedHashMap<String, Dialogue>();
	/** Invite key to {channel id, inviting user id}. */
	final Map<String, String[]> invites = new LinkedHashMap<String, String[]>();
	/** Verify key to {identity type, identity name}. */
	final Map<String, String[]> verifyKeys = new LinkedHashMap<String, String[]>();
	private final Random random = new Random();
	private long messageCounter;

	static State load(String seedFile) throws IOException {
		Reader in = new InputStreamReader(Files.newInputStream(Paths.get(seedFile)), StandardCharsets.UTF_8);
		JsonObject seed;
		try {
			seed = JsonParser.parseReader(in).getAsJsonObject();
		} finally {
			in.close();
		}
		State s = new State();
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject o = e.getAsJsonObject();
			User u = new User();
			u.id = str(o, "id");
			u.auth = str(o, "auth");
			u.password = str(o, "password");
			u.name = str(o, "name");
			u.realname = str(o, "realname");
			u.iconurl = str(o, "iconurl");
			u.admin = bool(o, "admin");
			u.deleted = bool(o, "deleted");
			u.identities.add(new Identity("email", str(o, "email")));
			s.users.put(u.id, u);
		}
		for (JsonElement e : seed.getAsJsonArray("realms")) {
			JsonObject o = e.getAsJsonObject();
			Realm r = new Realm();
			r.id = str(o, "id");
			r.name = str(o, "name");
			s.realms.put(r.id, r);
			for (JsonElement qe : o.getAsJsonArray("queues")) {
				JsonObject qo = qe.getAsJsonObject();
				Queue q = new Queue();
				q.id = str(qo, "id");
				q.realmId = r.id;
				q.name = str(qo, "name");
				q.closed = bool(qo, "closed");
				for (JsonElement agent : qo.getAsJsonArray("agents")) {
					q.agents.add(agent.getAsString());
				}
				s.queues.put(q.id, q);
			}
		}
		for (JsonElement e : seed.getAsJsonArray("channels")) {
			JsonObject o = e.getAsJsonObject();
			Channel c = new Channel();
			c.id = str(o, "id");
			c.name = str(o, "name");
			c.realmId = str(o, "realm_id");
			c.suspended = bool(o, "suspended");
			for (Map.Entry<String, JsonElement> m : o.getAsJsonObject("members").entrySet()) {
				c.members.put(m.getKey(), m.getValue().getAsBoolean());
			}
			s.channels.put(c.id, c);
		}
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("invites").entrySet()) {
			JsonObject o = e.getValue().getAsJsonObject();
			s.invites.put(e.getKey(), new String[] { str(o, "channel_id"), str(o, "user_id") });
		}
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("verify_keys").entrySet()) {
			JsonObject o = e.getValue().getAsJsonObject();
			s.verifyKeys.put(e.getKey(), new String[] { str(o, "identity_type"), str(o, "identity_name") });
		}
		return s;
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static boolean bool(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e != null && !e.isJsonNull() && e.getAsBoolean();
	}

	String newId() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 11; i++) {
			b.append(Character.forDigit(random.nextInt(36), 36));
		}
		return b.toString();
	}

	String newAuth() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			b.append(Character.forDigit(random.nextInt(16), 16));
		}
		return b.toString();
	}

	Msg newMessage(User from, String type, JsonObject payload) {
		Msg m = new Msg();
		String n = Long.toString(++messageCounter, 36);
		m.id = "00000000000".substring(n.length()) + n;
		m.userId = from.id;
		m.userName = from.name;
		m.type = type;
		m.payload = payload;
		m.time = System.currentTimeMillis() / 1000.0;
		return m;
	}

	User findOwner(String type, String name) {
		for (User u : users.values()) {
			if (findIdentity(u, type, name) != null) {
				return u;
			}
		}
		return null;
	}

	static Identity findIdentity(User u, String type, String name) {
		for (Identity i : u.identities) {
			if (i.type.equals(type) && i.name.equals(name)) {
				return i;
			}
		}
		return null;
	}

	Dialogue dialogue(String userId, String peerId, boolean create) {
		String key = userId.compareTo(peerId) < 0 ? userId + "|" + peerId : peerId + "|" + userId;
		Dialogue d = dialogues.get(key);
		if (d == null && create) {
			d = new Dialogue();
			d.a = userId;
			d.b = peerId;
			d.hidden.add(userId);
			d.hidden.add(peerId);
			dialogues.put(key, d);
		}
		return d;
	}

	/** The users other than u that share a channel with u or see a dialogue with u. */
	Set<String> related(User u) {
		Set<String> ids = new LinkedHashSet<String>();
		for (Channel c : channels.values()) {
			if (c.members.containsKey(u.id)) {
				ids.addAll(c.members.keySet());
			}
		}
		for (Dialogue d : dialogues.values()) {
			String peer = u.id.equals(d.a) || u.id.equals(d.b) ? d.peer(u.id) : null;
			if (peer != null && !d.hidden.contains(peer)) {
				ids.add(peer);
			}
		}
		ids.remove(u.id);
		return ids;
	}

	JsonObject userAttrs(User u, boolean connected) {
		JsonObject o = new JsonObject();
		o.addProperty("name", u.name);
		if (u.realname != null) {
			o.addProperty("realname", u.realname);
		}
		if (u.iconurl != null) {
			o.addProperty("iconurl", u.iconurl);
		}
		o.addProperty("connected", connected);
		if (connected && u.idleSince != null) {
			o.addProperty("idle", (System.currentTimeMillis() - u.idleSince) / 1000);
		}
		o.addProperty("admin", u.admin);
		o.addProperty("deleted", u.deleted);
		return o;
	}

	JsonObject channelAttrs(Channel c) {
		JsonObject o = new JsonObject();
		o.addProperty("name", c.name);
		o.addProperty("suspended", c.suspended);
		return o;
	}

	JsonObject realmAttrs(String realmId) {
		JsonObject o = new JsonObject();
		o.addProperty("name", realms.get(realmId).name);
		return o;
	}

	JsonObject queueAttrs(Queue q) {
		JsonObject o = new JsonObject();
		o.addProperty("name", q.name);
		o.addProperty("length", q.waiting.size());
		o.addProperty("closed", q.closed);
		return o;
	}
}
