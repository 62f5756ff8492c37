/*
 * Holds one boxed operator flag, null until set or decoded.
 */
package com.bradevio.client.transport.attributes;

public class ChannelMemberAttrs {
	private Boolean operator;

	public Boolean getOperator() {
		return operator;
	}

	public void setOperator(Boolean operator) {
		this.operator = operator;
	}
}
