/*
 * Holds a realm name, exposed through a getter only.
 */
package com.bradevio.client.transport.attributes;

public class RealmAttrs {
	private String name;

	public String getName() {
		return name;
	}
}
