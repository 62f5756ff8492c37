/*
 * Callbacks a session reports to, each with an empty body, so a subclass overrides only the events
 * it handles; every method gets the Session it comes from as its first argument.
 */
package com.bradevio.client.model;

import com.bradevio.client.transport.events.Error;

/**
 * Session callbacks, empty by default. They come from the transport's thread.
 */
public abstract class SessionListener {
	public void onSessionEstablished(Session session) {}

	public void onAttributesLoaded(Session session) {}

	public void onSessionEnded(Session session) {}

	/**
	 * Error here is the transport's event class imported above, not java.lang.Error.
	 */
	public void onError(Session session, Error error) {}

	public void onChannelCreated(Session session, Channel channel) {}

	public void onChannelDestroyed(Session session, Channel channel) {}

	public void onDialogueCreated(Session session, Dialogue dialogue) {}

	public void onDialogueDestroyed(Session session, Dialogue dialogue) {}

	public void onUserUpdated(Session session, User user) {}

	public void onAudienceQueueCreated(Session session, AudienceQueue queue) {}

	public void onAudienceQueueDestroyed(Session session, AudienceQueue queue) {}

	public void onAudienceQueueUpdated(Session session, AudienceQueue queue) {}
}
