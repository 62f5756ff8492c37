/*
 * Event carrying a realm id with its RealmAttrs, whose only field is the name.
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;
import com.bradevio.client.transport.attributes.RealmAttrs;

public class RealmFound extends Event {
	private String realmId;
	private RealmAttrs realmAttrs;

	public String getRealmId() {
		return realmId;
	}

	public RealmAttrs getRealmAttrs() {
		return realmAttrs;
	}
}
