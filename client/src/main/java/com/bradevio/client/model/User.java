/*
 * Holds what the client knows about one user, keyed by an id fixed at construction;
 * package-private setters and setAttrs update it, while other code only reads it. Fields are
 * volatile so each single write is visible to readers on other threads, though one setAttrs call
 * is not applied as one atomic step.
 */
package com.bradevio.client.model;

import com.bradevio.client.transport.attributes.UserAttrs;

import java.net.MalformedURLException;
import java.net.URL;

public class User {
	public enum Presence { OFFLINE, IDLE, ONLINE }

	private final String userId;
	private volatile String name;
	private volatile String realName;
	private volatile String iconUrl;
	private volatile boolean connected;
	private volatile boolean idle;
	private volatile boolean admin;
	private volatile boolean deleted;
	/**
	 * Stays false until the first setAttrs call, so callers can tell a bare id from a user whose
	 * attributes have arrived.
	 */
	private volatile boolean loaded;

	User(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public String getRealName() {
		return realName;
	}

	/** Null when there is no icon or its address is not a URL. */
	public URL getIconURL() {
		if (iconUrl == null)
			return null;
		try {
			return new URL(iconUrl);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * Connected takes precedence: a disconnected user is OFFLINE even with idle set;
	 * connected=true with idle=false gives ONLINE.
	 */
	public Presence getPresence() {
		if (!connected)
			return Presence.OFFLINE;
		return idle ? Presence.IDLE : Presence.ONLINE;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isAdmin() {
		return admin;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Attributes absent from an update keep their value, except idle: its absence means active.
	 */
	void setAttrs(UserAttrs attrs) {
		if (attrs.getName() != null)
			name = attrs.getName();
		if (attrs.getRealname() != null)
			realName = attrs.getRealname();
		if (attrs.getIconurl() != null)
			iconUrl = attrs.getIconurl();
		if (attrs.getConnected() != null)
			connected = attrs.getConnected();
		if (attrs.getAdmin() != null)
			admin = attrs.getAdmin();
		if (attrs.getDeleted() != null)
			deleted = attrs.getDeleted();
		// Example: connected=true with no idle field in this update gives ONLINE, even if the
		// previous update marked the user idle.
		idle = attrs.getIdle() != null;
		loaded = true;
	}
}
