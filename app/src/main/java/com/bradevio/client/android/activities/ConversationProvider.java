/*
 * Gives access to a current Conversation; MemberListActivity supplies its channel.
 */
package com.bradevio.client.android.activities;

import com.bradevio.client.model.Conversation;

public interface ConversationProvider {
	public Conversation getCurrentConversation();
}
