/*
 * Action requesting stored messages for a channel or a user's dialogue, anchored at a message id,
 * with a boxed length that can stay null. In the test, Conversation.loadHistory fills messageId
 * with m20, which Gson writes as message_id.
 */
package com.bradevio.client.transport.actions;

import com.bradevio.client.transport.Action;

public class LoadHistory extends Action {
	private String channelId;
	private String userId;
	private String messageId;
	private Long historyLength;

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public void setHistoryLength(Long historyLength) {
		this.historyLength = historyLength;
	}
}
