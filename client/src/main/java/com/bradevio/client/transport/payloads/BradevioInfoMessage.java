/*
 * Abstract base for the info_ payload classes registered in MessagePayload.
 */
package com.bradevio.client.transport.payloads;

public abstract class BradevioInfoMessage extends MessagePayload {
}
