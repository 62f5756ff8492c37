/*
 * Event carrying a channel id plus user, channel and realm attributes. Its fields have getters
 * only and are filled by deserialization; in the test, Gson maps channel_id to channelId for every
 * event.
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;
import com.bradevio.client.transport.attributes.ChannelAttrs;
import com.bradevio.client.transport.attributes.RealmAttrs;
import com.bradevio.client.transport.attributes.UserAttrs;

public class AccessFound extends Event {
	private String channelId;
	private UserAttrs userAttrs;
	private ChannelAttrs channelAttrs;
	private RealmAttrs realmAttrs;

	public String getChannelId() {
		return channelId;
	}

	public UserAttrs getUserAttrs() {
		return userAttrs;
	}

	public ChannelAttrs getChannelAttrs() {
		return channelAttrs;
	}

	public RealmAttrs getRealmAttrs() {
		return realmAttrs;
	}
}
