package com.bradevio.client.transport;

import com.bradevio.client.transport.events.Error;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends actions and dispatches events. An enqueued action is held until the transport is open and
 * stays pending until the first event carrying its action id, its timeout or the close of the
 * transport. Listeners are called outside the transport's lock.
 */
public abstract class AbstractTransport {

	public interface RealtimeProvider {
		/** Milliseconds from a fixed point in the past. */
		long elapsed();
	}

	final List<TransportStatusListener> statusListeners = new CopyOnWriteArrayList<TransportStatusListener>();

	private final ConcurrentMap<Class<?>, List<TransportEventListener<?>>> eventListeners =
			new ConcurrentHashMap<Class<?>, List<TransportEventListener<?>>>();

	private RealtimeProvider realtimeProvider = new RealtimeProvider() {
		@Override
		public long elapsed() {
			return System.nanoTime() / 1000000;
		}
	};

	// Guarded by this: actions by id in enqueue order, and those not yet sent.
	private final Map<Long, Action> pending = new LinkedHashMap<Long, Action>();
	private final List<Action> held = new ArrayList<Action>();
	private long nextActionId = 1;
	private boolean open;

	public void setRealtimeProvider(RealtimeProvider realtimeProvider) {
		this.realtimeProvider = realtimeProvider;
	}

	public void addTransportStatusListener(TransportStatusListener listener) {
		statusListeners.add(listener);
	}

	public void removeTransportStatusListener(TransportStatusListener listener) {
		statusListeners.remove(listener);
	}

	public <T extends Event> void addEventListener(Class<T> eventClass, TransportEventListener<T> listener) {
		eventListeners.putIfAbsent(eventClass, new CopyOnWriteArrayList<TransportEventListener<?>>());
		eventListeners.get(eventClass).add(listener);
	}

	public <T extends Event> void removeEventListener(Class<T> eventClass, TransportEventListener<T> listener) {
		List<TransportEventListener<?>> listeners = eventListeners.get(eventClass);
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Gives the action the next id, sends it when open and holds it otherwise. Its timeout runs
	 * from now.
	 */
	public synchronized long enqueue(Action action) {
		action.actionId = nextActionId++;
		action.deadline = realtimeProvider.elapsed() + action.timeoutMillis;
		pending.put(action.actionId, action);
		if (open) {
			send(action);
		} else {
			held.add(action);
		}
		return action.actionId;
	}

	/** Enqueued actions of the class that are not yet acknowledged, failed, timed out or cancelled. */
	public synchronized long unsentActionsInQueue(Class<? extends Action> actionClass) {
		long count = 0;
		for (Action action : pending.values()) {
			if (actionClass.isInstance(action)) {
				count++;
			}
		}
		return count;
	}

	public abstract void open();

	public abstract void close();

	public synchronized boolean isOpen() {
		return open;
	}

	public void checkTimeouts() {
		List<Action> expired = new ArrayList<Action>();
		synchronized (this) {
			long now = realtimeProvider.elapsed();
			Iterator<Action> it = pending.values().iterator();
			while (it.hasNext()) {
				Action action = it.next();
				if (now >= action.deadline) {
					it.remove();
					held.remove(action);
					expired.add(action);
				}
			}
		}
		for (Action action : expired) {
			if (action.ackListener != null) {
				action.ackListener.onTimeout(action);
			}
		}
	}

	protected abstract void send(Action action);

	protected void onTransportOpen() {
		for (TransportStatusListener listener : statusListeners) {
			listener.onOpen(this);
		}
		synchronized (this) {
			open = true;
			for (Action action : held) {
				send(action);
			}
			held.clear();
		}
	}

	protected void onTransportClosed() {
		synchronized (this) {
			open = false;
		}
		for (TransportStatusListener listener : statusListeners) {
			listener.onClose(this);
		}
		List<Action> cancelled;
		synchronized (this) {
			cancelled = new ArrayList<Action>(pending.values());
			pending.clear();
			held.clear();
		}
		for (Action action : cancelled) {
			if (action.ackListener != null) {
				action.ackListener.onCancel(action);
			}
		}
	}

	protected void onTransportError(Throwable t) {
		for (TransportStatusListener listener : statusListeners) {
			listener.onConnectionError(this, t);
		}
	}

	/** Settles the pending action the event answers, then calls the listeners of its class. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void dispatchEvent(Event event) {
		Action action = null;
		if (event.getActionId() != null) {
			synchronized (this) {
				action = pending.remove(event.getActionId());
			}
		}
		if (action != null && action.ackListener != null) {
			if (event instanceof Error) {
				action.ackListener.onError(action, (Error) event);
			} else {
				action.ackListener.onAcknowledge(action, event);
			}
		}
		List<TransportEventListener<?>> listeners = eventListeners.get(event.getClass());
		if (listeners != null) {
			for (TransportEventListener listener : listeners) {
				listener.onEvent(event);
			}
		}
	}
}
