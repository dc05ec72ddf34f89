package com.bellavio.helpers.event;

import com.bellavio.helpers.Disposable;

/**
 * Represents an event that fires when an event occurs.
 */
public class Event extends BaseEvent<Runnable> {


	/**
	 * For internal use. Use {@link EventSource}'s methods to create this class.
	 * @param source the event source.
	 */
	Event(EventSource source) {
		super(source);
		}

	/**
	 * Binds a handler to the event. The handler will be called instantly.
	 * @param handler the handler.
	 */
	public Disposable bind(Runnable handler) {
		// The handler runs once right away, then on every firing. If this is called during firing,
		// the registration waits but the immediate run does not.
		register(handler);
		handler.run();
		return () -> unregister(handler);
		}


	}
