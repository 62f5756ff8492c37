/*
 * Info payload, registered as info_join, naming the joining user by id and name.
 */
package com.bradevio.client.transport.payloads;

public class BradevioInfoJoinMessage extends BradevioInfoMessage {
	private String userId;
	private String userName;

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}
}
