/*
 * Holder whose nested Parameters gives a channel's attributes and realm id; it is the value type
 * of SearchResults.getChannels.
 */
package com.bradevio.client.transport.parameters;

import com.bradevio.client.transport.attributes.ChannelAttrs;

public class Channels {
	public static class Parameters {
		private ChannelAttrs channelAttrs;
		private String realmId;

		public ChannelAttrs getChannelAttrs() {
			return channelAttrs;
		}

		public String getRealmId() {
			return realmId;
		}
	}
}
