/*
 * A realm known by id, whose name a RealmFound event sets.
 */
package com.bradevio.client.model;

public class Realm {
	private final String id;
	private volatile String name;

	Realm(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}
}
