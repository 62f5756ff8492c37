/*
 * A channel the session has joined, named by its server attributes and tied to a realm. Its
 * requests go out through the session's transport. Session's event handlers write the answers back
 * through the package-private setters and the members map, then call the channel listeners:
 * ChannelFound replaces the members and marks the channel described, ChannelUpdated sets
 * attributes, and member events edit single entries.
 */
package com.bradevio.client.model;

import com.bradevio.client.transport.AckListener;
import com.bradevio.client.transport.actions.DescribeChannel;
import com.bradevio.client.transport.actions.PartChannel;
import com.bradevio.client.transport.attributes.ChannelAttrs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Channel extends Conversation {

	public static class WrappedId extends Conversation.WrappedId {
		public WrappedId(String id) {
			super("/c/", id);
		}
	}

	protected String name;
	private volatile Realm realm;
	private volatile boolean suspended;
	private volatile boolean described;
	/**
	 * Synchronized and in insertion order; Session swaps in a whole new member set under this
	 * map's lock, so a reader holding the lock sees either the old members or the new ones, never
	 * a mix.
	 */
	private final Map<String, Member> members = Collections.synchronizedMap(new LinkedHashMap<String, Member>());
	private final List<ChannelListener> channelListeners = new CopyOnWriteArrayList<ChannelListener>();

	public Channel(Session session, String id, Realm realm) {
		super(session, id);
		this.realm = realm;
	}

	@Override
	public Conversation.WrappedId getWrappedId() {
		return new WrappedId(getId());
	}

	@Override
	public String getName() {
		return name;
	}

	public Realm getRealm() {
		return realm;
	}

	public boolean isSuspended() {
		return suspended;
	}

	/** True once the members have been loaded with describeChannel. */
	public boolean isDescribed() {
		return described;
	}

	/**
	 * The members come back as a ChannelFound event, whose Session handler fills getMembers, sets
	 * isDescribed and calls onMembersUpdated.
	 */
	public void describeChannel(AckListener ackListener) {
		DescribeChannel describeChannel = new DescribeChannel();
		describeChannel.setChannelId(getId());
		describeChannel.setAckListener(ackListener);
		session.getTransport().enqueue(describeChannel);
	}

	/** Members by user id. */
	public Map<String, Member> getMembers() {
		return members;
	}

	public void addChannelListener(ChannelListener listener) {
		channelListeners.add(listener);
	}

	public void removeChannelListener(ChannelListener listener) {
		channelListeners.remove(listener);
	}

	@Override
	public void leave() {
		// Only asks the server; the channel stays in the session until a ChannelParted event
		// removes it.
		PartChannel partChannel = new PartChannel();
		partChannel.setChannelId(getId());
		session.getTransport().enqueue(partChannel);
	}

	void setRealm(Realm realm) {
		this.realm = realm;
	}

	void setDescribed() {
		described = true;
	}

	/**
	 * Null attributes change nothing, and a missing name or suspended flag keeps its old value.
	 */
	void setAttrs(ChannelAttrs attrs) {
		if (attrs == null)
			return;
		if (attrs.getName() != null)
			name = attrs.getName();
		if (attrs.getSuspended() != null)
			suspended = attrs.getSuspended();
	}

	List<ChannelListener> getChannelListeners() {
		return channelListeners;
	}
}
