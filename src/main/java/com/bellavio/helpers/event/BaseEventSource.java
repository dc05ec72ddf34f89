/*
 * Keeps the handler list for one event and fires it by passing each handler to the subclass's
 * fireHandler. Registrations and unregistrations made while firing are queued and applied once the
 * loop ends, so the list never changes while it is being iterated.
 */
package com.bellavio.helpers.event;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseEventSource<T, S extends BaseEvent<T>> {


	// === Fields ==============================================================================

	private final List<T> handlers=new ArrayList<>();

	private final List<Runnable> toDoAfterFiring=new ArrayList<>();
	private boolean firing=false;

	/**
	 * This runs during BaseEventSource construction, before subclass fields are initialised, so
	 * createEvent cannot depend on them.
	 */
	public final S Event=createEvent();


	// === Implementation ======================================================================

	void register(T handler) {
		// A handler that is already registered, judged by equals, is not added a second time.
		if (firing) toDoAfterFiring.add(() -> register(handler));
		else if (!handlers.contains(handler)) handlers.add(handler);
		}

	protected abstract S createEvent();

	void unregister(T handler) {
		if (firing) toDoAfterFiring.add(() -> unregister(handler));
		else handlers.remove(handler);
		}


	// === API =================================================================================

	public boolean isUsed() {
		return !handlers.isEmpty();
		}

	protected void fireEvent() {
		// Firing again from inside a handler is not allowed.
		if (firing) throw new IllegalStateException("Cannot fire an event while it is being fired");
		firing=true;
		// A handler that throws still ends the firing, so queued changes run and the source can
		// fire again.
		try {
			for (T handler : handlers) {
				fireHandler(handler);
				}
			}
		finally {
			firing=false;
			for (Runnable toDo : toDoAfterFiring) {
				toDo.run();
				}
			toDoAfterFiring.clear();
			}
		}

	protected abstract void fireHandler(T handler);


	}
