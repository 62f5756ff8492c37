/*
 * Holder whose nested Parameters wraps one user's UserAttrs for SearchResults.getUsers.
 */
package com.bradevio.client.transport.parameters;

import com.bradevio.client.transport.attributes.UserAttrs;

public class Users {
	public static class Parameters {
		private UserAttrs userAttrs;

		public UserAttrs getUserAttrs() {
			return userAttrs;
		}
	}
}
