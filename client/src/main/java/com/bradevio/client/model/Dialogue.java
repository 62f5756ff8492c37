package com.bradevio.client.model;

import com.bradevio.client.transport.actions.HideDialogue;

/**
 * A one-to-one conversation, identified by the peer's user id.
 */
public class Dialogue extends Conversation {

	public static class WrappedId extends Conversation.WrappedId {
		public WrappedId(String id) {
			super("/p/", id);
		}
	}

	private final User peer;
	private volatile AudienceQueue audienceQueue;

	/** Without a session the peer is a bare user of its own. */
	public Dialogue(Session session, String peerUserId) {
		super(session, peerUserId);
		this.peer = session == null ? new User(peerUserId) : session.findOrCreateUser(peerUserId);
	}

	@Override
	public Conversation.WrappedId getWrappedId() {
		return new WrappedId(getId());
	}

	@Override
	public String getName() {
		return peer.getName();
	}

	public User getPeer() {
		return peer;
	}

	/** The queue the peer was picked from, or null. */
	public AudienceQueue getAudienceQueue() {
		return audienceQueue;
	}

	void setAudienceQueue(AudienceQueue audienceQueue) {
		this.audienceQueue = audienceQueue;
	}

	@Override
	public void leave() {
		HideDialogue hideDialogue = new HideDialogue();
		hideDialogue.setUserId(getId());
		session.getTransport().enqueue(hideDialogue);
	}
}
