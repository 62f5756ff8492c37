/*
 * Event describing a channel by id, realm id and attributes, plus a members map. Each value pairs
 * a member's UserAttrs with ChannelMemberAttrs through Members.Parameters; the map is null, not
 * empty, when input omits it.
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;
import com.bradevio.client.transport.attributes.ChannelAttrs;
import com.bradevio.client.transport.parameters.Members;
import java.util.Map;

public class ChannelFound extends Event {
	private String channelId;
	private String realmId;
	private ChannelAttrs channelAttrs;
	private Map<String, Members.Parameters> members;

	public String getChannelId() {
		return channelId;
	}

	public String getRealmId() {
		return realmId;
	}

	public ChannelAttrs getChannelAttrs() {
		return channelAttrs;
	}

	public Map<String, Members.Parameters> getMembers() {
		return members;
	}
}
