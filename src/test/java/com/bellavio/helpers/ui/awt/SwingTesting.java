package com.bellavio.helpers.ui.awt;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

/** What the window tests share: looking into a window and acting on the Swing thread. */
public final class SwingTesting {

	private SwingTesting() {}

	/** The first component below root of that type that passes the test, or null. */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Runs the action on the Swing thread and gives its result or throws its exception. */
	public static <T> T onEdt(Callable<T> action) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) return action.call();
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try { result.set(action.call()); }
			catch (Exception e) { error.set(e); }
		});
		if (error.get() != null) throw error.get();
		return result.get();
	}

	/** Polls on the Swing thread, for 20 s at most, until the action gives a non-null value. */
	public static <T> T waitFor(Callable<T> action) throws Exception {
		long end = System.currentTimeMillis() + 20_000;
		while (System.currentTimeMillis() < end) {
			T value = onEdt(action);
			if (value != null) return value;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
