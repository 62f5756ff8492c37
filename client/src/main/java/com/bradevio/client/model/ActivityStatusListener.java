/*
 * Hears a conversation's unread state rise to UNREAD or HIGHLIGHT, or fall to NONE.
 */
package com.bradevio.client.model;

public interface ActivityStatusListener {
	void onUnread(Conversation conversation, Message message);

	void onHighlight(Conversation conversation, Message message);

	void onNone(Conversation conversation);
}
