/*
 * Registry tying message type strings to payload classes, used in both directions. Decoding looks
 * a class up by type, and getMessageType scans the entries for the type of a given payload object.
 */
package com.bradevio.client.transport.payloads;

import com.bradevio.client.transport.Payload;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MessagePayload implements Payload {
	/** Message type on the wire to its payload class. */
	public static final Map<String, Class<? extends MessagePayload>> messageClasses =
			new LinkedHashMap<String, Class<? extends MessagePayload>>();

	static {
		// LinkedHashMap keeps this insertion order, so getMessageType visits the types in the
		// order listed.
		messageClasses.put("text", BradevioTextMessage.class);
		messageClasses.put("link", BradevioLinkMessage.class);
		messageClasses.put("info_join", BradevioInfoJoinMessage.class);
		messageClasses.put("info_part", BradevioInfoPartMessage.class);
		messageClasses.put("info_user", BradevioInfoUserMessage.class);
		messageClasses.put("info_channel", BradevioInfoChannelMessage.class);
	}

	/** The message type registered for the payload's class, or null. */
	public static String getMessageType(Payload payload) {
		// Matches the exact class, not instanceof, so a subclass of a registered payload gets
		// null: a BradevioTextMessage yields text, while an anonymous subclass of it yields null.
		// Payload must be non-null, or getClass throws.
		for (Map.Entry<String, Class<? extends MessagePayload>> e : messageClasses.entrySet()) {
			if (e.getValue() == payload.getClass()) {
				return e.getKey();
			}
		}
		return null;
	}
}
