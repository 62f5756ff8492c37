// Stand-in for Google's push client (play-services-gcm), which no registry here serves: it makes up its own
// registration ids and receives nothing by itself.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

	private String registrationId;

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public synchronized String register(String... senderIds) throws IOException {
		if (registrationId == null) {
			registrationId = UUID.randomUUID().toString().replace("-", "");
		}
		return registrationId;
	}

	public synchronized void unregister() throws IOException {
		registrationId = null;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
