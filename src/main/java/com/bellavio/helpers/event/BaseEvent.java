/*
 * The public face of an event. It forwards handler changes to its source, whose register and
 * unregister are package-private, so outside code can reach them only through this class.
 */
package com.bellavio.helpers.event;

import com.bellavio.helpers.Disposable;

public class BaseEvent<T> {


	// === Fields ==============================================================================

	private final BaseEventSource<T, ?> source;


	// === Constructor =========================================================================

	BaseEvent(BaseEventSource<T, ?> source) {
		this.source=source;
		}


	// === API =================================================================================

	public void register(T handler) {
		source.register(handler);
		}

	public void unregister(T handler) {
		source.unregister(handler);
		}

	/**
	 * The returned Disposable unregisters this same handler instance when it is disposed.
	 */
	public Disposable registerHandler(T handler) {
		source.register(handler);
		return () -> source.unregister(handler);
		}

	}
