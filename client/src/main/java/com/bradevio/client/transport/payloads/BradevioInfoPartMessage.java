/*
 * Info payload, registered as info_part, naming the departing user by id and name.
 */
package com.bradevio.client.transport.payloads;

public class BradevioInfoPartMessage extends BradevioInfoMessage {
	private String userId;
	private String userName;

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}
}
