package com.bellavio.helpers.async;

import java.util.function.Consumer;

/**
 * The completing side of a task: creates the task and keeps the completer that only its owner may
 * call.
 *
 * @param <T> The task type
 * @param <S> The completer the task hands out (see {@link TaskBase#getCompleter(Runnable)})
 */
public abstract class TaskSourceBase<T extends TaskBase<S>, S> {

	/** A cancel handler for tasks that must not be cancelled. */
	public static final Runnable CANNOT_CANCEL = () -> {
		throw new UnsupportedOperationException("This task cannot be cancelled");
	};

	/** Run when the task is cancelled; may be replaced while the task runs, or null. */
	public Runnable CancelHandler;

	protected S completer;
	private final T task;

	protected TaskSourceBase(Runnable cancelHandler) {
		CancelHandler = cancelHandler;
		task = createTask(() -> {
			if (CancelHandler != null)
				CancelHandler.run();
		}, x -> completer = x);
	}

	protected abstract T createTask(Runnable cancelProc, Consumer<S> resultSetter);

	public T getTask() {
		return task;
	}
}
