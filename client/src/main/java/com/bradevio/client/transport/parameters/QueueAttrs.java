/*
 * Queue name, boxed length and closed flag, all null when absent. Only closed has a setter, making
 * it the one field that can be edited on an UpdateQueue's attrs.
 */
package com.bradevio.client.transport.parameters;

public class QueueAttrs {
	private String name;
	private Integer length;
	private Boolean closed;

	public String getName() {
		return name;
	}

	public Integer getLength() {
		return length;
	}

	public Boolean getClosed() {
		return closed;
	}

	public void setClosed(Boolean closed) {
		this.closed = closed;
	}
}
