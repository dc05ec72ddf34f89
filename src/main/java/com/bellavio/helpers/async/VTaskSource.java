/*
 * Completes a VTask that carries no value: the base class keeps the task's Runnable completer, and
 * setFulfilled runs it.
 */
package com.bellavio.helpers.async;

import java.util.function.Consumer;

/**
 * Creates a {@link VTask} and completes it.
 */
public class VTaskSource extends TaskSourceBase<VTask, Runnable> {

	public VTaskSource() {
		// With a null handler, cancelling the task runs nothing.
		this(null);
	}

	public VTaskSource(Runnable cancelHandler) {
		super(cancelHandler);
	}

	@Override
	protected VTask createTask(Runnable cancelProc, Consumer<Runnable> resultSetter) {
		return new VTask(cancelProc, resultSetter);
	}

	public void setFulfilled() {
		completer.run();
	}
}
