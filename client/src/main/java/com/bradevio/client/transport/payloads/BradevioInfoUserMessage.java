/*
 * Info payload, registered as info_user, giving a user's new and old names and a deleted flag that
 * defaults to false.
 */
package com.bradevio.client.transport.payloads;

public class BradevioInfoUserMessage extends BradevioInfoMessage {
	private String userName;
	private String userNameOld;
	private boolean userDeleted;

	public String getUserName() {
		return userName;
	}

	public String getUserNameOld() {
		return userNameOld;
	}

	public boolean isUserDeleted() {
		return userDeleted;
	}
}
