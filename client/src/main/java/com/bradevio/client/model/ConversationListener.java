package com.bradevio.client.model;

import java.util.List;

public interface ConversationListener {
	/** A batch of history messages, oldest first. */
	void onMessages(Conversation conversation, List<Message> messages);

	void onMessage(Conversation conversation, Message message);

	void onMessageUpdated(Conversation conversation, Message message);
}
