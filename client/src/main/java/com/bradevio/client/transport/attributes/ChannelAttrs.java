/*
 * Read-only channel name and suspended flag; either stays null when input omits it.
 */
package com.bradevio.client.transport.attributes;

public class ChannelAttrs {
	private String name;
	private Boolean suspended;

	public String getName() {
		return name;
	}

	public Boolean getSuspended() {
		return suspended;
	}
}
