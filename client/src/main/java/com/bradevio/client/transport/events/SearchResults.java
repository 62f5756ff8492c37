/*
 * Event holding search hits as two maps from String keys to per-channel and per-user parameters.
 * Either map is null, not empty, when the input omits it.
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;
import com.bradevio.client.transport.parameters.Channels;
import com.bradevio.client.transport.parameters.Users;
import java.util.Map;

public class SearchResults extends Event {
	private Map<String, Channels.Parameters> channels;
	private Map<String, Users.Parameters> users;

	public Map<String, Channels.Parameters> getChannels() {
		return channels;
	}

	public Map<String, Users.Parameters> getUsers() {
		return users;
	}
}
