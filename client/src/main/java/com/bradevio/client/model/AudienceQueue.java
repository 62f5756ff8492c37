package com.bradevio.client.model;

import com.bradevio.client.transport.parameters.QueueAttrs;

/**
 * A queue of customers waiting for an agent; the session's user is one of its agents.
 */
public class AudienceQueue {
	private final String id;
	private final Realm realm;
	private volatile String name;
	private volatile int length;
	private volatile boolean closed;

	AudienceQueue(String id, Realm realm) {
		this.id = id;
		this.realm = realm;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getLength() {
		return length;
	}

	public boolean isClosed() {
		return closed;
	}

	public Realm getRealm() {
		return realm;
	}

	// Only the attributes present are changed.
	void setAttrs(QueueAttrs attrs) {
		if (attrs.getName() != null)
			name = attrs.getName();
		if (attrs.getLength() != null)
			length = attrs.getLength();
		if (attrs.getClosed() != null)
			closed = attrs.getClosed();
	}
}
