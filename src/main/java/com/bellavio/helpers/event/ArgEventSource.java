package com.bellavio.helpers.event;

import java.util.function.Consumer;

/**
 * The firing side of an {@link ArgEvent}: each handler gets the fired value.
 */
public class ArgEventSource<T> extends BaseEventSource<Consumer<T>, ArgEvent<T>> {

	private T firedValue;

	@Override
	protected ArgEvent<T> createEvent() {
		return new ArgEvent<>(this);
		}

	public void fire(T value) {
		firedValue = value;
		fireEvent();
		}

	@Override
	protected void fireHandler(Consumer<T> handler) {
		handler.accept(firedValue);
		}

	}
