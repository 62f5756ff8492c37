/*
 * Holder whose nested Parameters pairs a member's UserAttrs with ChannelMemberAttrs; ChannelFound
 * maps String keys to these values.
 */
package com.bradevio.client.transport.parameters;

import com.bradevio.client.transport.attributes.ChannelMemberAttrs;
import com.bradevio.client.transport.attributes.UserAttrs;

public class Members {
	public static class Parameters {
		private UserAttrs userAttrs;
		private ChannelMemberAttrs memberAttrs;

		public UserAttrs getUserAttrs() {
			return userAttrs;
		}

		public ChannelMemberAttrs getMemberAttrs() {
			return memberAttrs;
		}
	}
}
