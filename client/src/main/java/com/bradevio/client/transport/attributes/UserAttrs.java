/*
 * Mutable set of user profile fields, all boxed or reference types, so an absent value stays null
 * rather than taking a default. The test decodes user_attrs:{name:'alice'} into it, which leaves
 * every other field null.
 */
package com.bradevio.client.transport.attributes;

public class UserAttrs {
	private String name;
	private String realname;
	private String iconurl;
	private Boolean connected;
	private Long idle;
	private Boolean admin;
	private Boolean deleted;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getIconurl() {
		return iconurl;
	}

	public void setIconurl(String iconurl) {
		this.iconurl = iconurl;
	}

	public Boolean getConnected() {
		return connected;
	}

	public void setConnected(Boolean connected) {
		this.connected = connected;
	}

	public Long getIdle() {
		return idle;
	}

	public void setIdle(Long idle) {
		this.idle = idle;
	}

	public Boolean getAdmin() {
		return admin;
	}

	public void setAdmin(Boolean admin) {
		this.admin = admin;
	}

	/**
	 * May return null; unboxing it straight into a boolean would throw NullPointerException.
	 */
	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}
}
