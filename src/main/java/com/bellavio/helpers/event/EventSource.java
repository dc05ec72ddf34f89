package com.bellavio.helpers.event;

/**
 * The firing side of an {@link Event}: handlers are plain Runnables.
 */
public class EventSource extends BaseEventSource<Runnable, Event> {

	@Override
	protected Event createEvent() {
		return new Event(this);
		}

	public void fire() {
		fireEvent();
		}

	@Override
	protected void fireHandler(Runnable handler) {
		handler.run();
		}

	}
