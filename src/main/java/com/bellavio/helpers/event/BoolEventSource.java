/*
 * Fires boolean events: fire stores the value in a field, then fireEvent runs, and fireHandler
 * passes that stored value to a handler.
 */
package com.bellavio.helpers.event;

import com.bellavio.helpers.BoolConsumer;

/**
 * The firing side of a {@link BoolEvent}.
 */
public class BoolEventSource extends BaseEventSource<BoolConsumer, BoolEvent> {

	private boolean firedValue;

	@Override
	protected BoolEvent createEvent() {
		return new BoolEvent(this);
		}

	public void fire(boolean value) {
		// Stored before fireEvent because fireHandler takes only the handler and reads the value
		// from this field.
		firedValue = value;
		fireEvent();
		}

	@Override
	protected void fireHandler(BoolConsumer handler) {
		handler.accept(firedValue);
		}

	}
