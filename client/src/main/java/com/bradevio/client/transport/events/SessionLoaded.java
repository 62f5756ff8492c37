/*
 * Field-less event; the test fires it last to finish establishing a session.
 */
package com.bradevio.client.transport.events;

import com.bradevio.client.transport.Event;

public class SessionLoaded extends Event {
}
