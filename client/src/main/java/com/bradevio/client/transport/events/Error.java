/*
 * Event with an error type and reason; importing it shadows java.lang.Error, as the test's import
 * does.
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;

public class Error extends Event {
	private String errorType;
	private String errorReason;

	public String getErrorType() {
		return errorType;
	}

	public String getErrorReason() {
		return errorReason;
	}
}
