/*
 * Action changing one member's ChannelMemberAttrs, addressed by channel id and user id. The attrs
 * object is stored by reference, so edits made to it before the action is serialized still appear.
 */
package com.bradevio.client.transport.actions;

import com.bradevio.client.transport.Action;
import com.bradevio.client.transport.attributes.ChannelMemberAttrs;

public class UpdateMember extends Action {
	private String channelId;
	private String userId;
	private ChannelMemberAttrs memberAttrs;

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setMemberAttrs(ChannelMemberAttrs memberAttrs) {
		this.memberAttrs = memberAttrs;
	}
}
