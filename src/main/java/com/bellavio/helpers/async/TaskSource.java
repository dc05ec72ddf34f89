package com.bellavio.helpers.async;

import java.util.function.Consumer;

/**
 * Creates a {@link Task} and completes it with a result.
 */
public class TaskSource<T> extends TaskSourceBase<Task<T>, Consumer<T>> {

	public TaskSource() {
		this(null);
	}

	public TaskSource(Runnable cancelHandler) {
		super(cancelHandler);
	}

	@Override
	protected Task<T> createTask(Runnable cancelProc, Consumer<Consumer<T>> resultSetter) {
		return new Task<>(cancelProc, resultSetter);
	}

	public void setResult(T result) {
		completer.accept(result);
	}
}
