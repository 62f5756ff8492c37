/*
 * Marker interface: it declares no members to implement.
 */
package com.bradevio.client.transport;

public interface Payload {
}
