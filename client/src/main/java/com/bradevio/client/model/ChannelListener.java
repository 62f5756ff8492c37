/*
 * Callbacks on a channel's attributes and members, called from Session's event handlers on the
 * transport's thread.
 */
package com.bradevio.client.model;

public interface ChannelListener {
	void onAttributesUpdated(Channel channel);

	void onMemberJoined(Channel channel, Member member);

	void onMemberParted(Channel channel, Member member);

	void onMemberUpdated(Channel channel, Member member);

	void onMembersUpdated(Channel channel);
}
