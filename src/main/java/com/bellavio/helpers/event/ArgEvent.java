/*
 * Handles events whose handlers take one argument; bind registers a handler, calls it once with
 * initialValue and returns a Disposable that unregisters it.
 */
package com.bellavio.helpers.event;

import com.bellavio.helpers.Disposable;

import java.util.function.Consumer;

public class ArgEvent<T> extends BaseEvent<Consumer<T>>
{
	ArgEvent(ArgEventSource<T> source)
	{
		super(source);
	}
	
	public Disposable bind(Consumer<T> handler, T initialValue)
	{
		register(handler);
		handler.accept(initialValue);
		return () -> unregister(handler);
	}
}
