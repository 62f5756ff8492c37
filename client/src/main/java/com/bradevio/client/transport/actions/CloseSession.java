/*
 * Action with no fields; the test expects it as the last action after endSession.
 */
package com.bradevio.client.transport.actions;

import com.bradevio.client.transport.Action;

public class CloseSession extends Action {
}
