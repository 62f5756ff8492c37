/*
 * One user's membership in a channel. Equality and hash go by the user's id alone, so the operator
 * flag, which MemberUpdated can change, never affects it.
 */
package com.bradevio.client.model;

public class Member {
	private final User user;
	private volatile boolean operator;

	Member(User user, boolean operator) {
		this.user = user;
		this.operator = operator;
	}

	public User getUser() {
		return user;
	}

	public boolean isOperator() {
		return operator;
	}

	void setOperator(boolean operator) {
		this.operator = operator;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Member && user.getUserId().equals(((Member) o).user.getUserId());
	}

	@Override
	public int hashCode() {
		return user.getUserId().hashCode();
	}
}
