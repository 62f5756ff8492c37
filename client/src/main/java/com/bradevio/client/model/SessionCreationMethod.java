package com.bradevio.client.model;

import com.bradevio.client.transport.actions.CreateSession;

/**
 * Fills the credentials of a CreateSession.
 */
public abstract class SessionCreationMethod {
	public abstract void fill(CreateSession createSession);
}
