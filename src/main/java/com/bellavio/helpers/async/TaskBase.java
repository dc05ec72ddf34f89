package com.bellavio.helpers.async;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Holds a task's state and the handlers waiting for completion. The state moves once, from RUNNING
 * to either COMPLETED or CANCELLED.
 */
public abstract class TaskBase<T> {
    public enum State {
        RUNNING, CANCELLED, COMPLETED
    }
    protected State state;
    protected List<T> handlers;
    private final Runnable cancelHandler;

    public TaskBase(Runnable cancelHandler, Consumer<T> resultSetter) {
        // State and handler list are set before the result setter gets the completer, because it
        // may complete the task before the constructor returns.
        state = State.RUNNING;
        handlers = new ArrayList<>();

        this.cancelHandler = cancelHandler;
        // getCompleter runs here, inside the superclass constructor, before subclass field
        // initializers.
        resultSetter.accept(getCompleter(this::complete));
    }

    /**
     * Creates an already completed task. handlers stays null, which is fine because await never
     * adds to it in this state.
     */
    public TaskBase() {
        cancelHandler = null;
        state = State.COMPLETED;
    }

    /**
     * Registers a handler that will run when the task has completed.
     * Handlers are dropped when the task is cancelled.
     *
     * @param runWhenDone The handler that will be passed to call(handler) when the task is completed.
     */
    public void await(T runWhenDone) {
        // There is no CANCELLED case, so a handler registered after cancellation is ignored.
        switch (state) {
            case RUNNING:
                handlers.add(runWhenDone);
                break;
            case COMPLETED:
                call(runWhenDone);
                break;
        }
    }

    /**
     * Calls a handler that has been passed to await(handler).
     *
     * @param runner The handler that has been passed to await(handler)
     */
    protected abstract void call(T runner);

    /**
     * Cancels a task that is running.
     * Does nothing if the task is already cancelled and throws if it has completed.
     */
    public void cancel() {
        switch (state) {
            case RUNNING:
                state = State.CANCELLED;
                // Handlers are dropped before the cancel handler runs.
                handlers = null;

                if (cancelHandler != null)
                    cancelHandler.run();
                break;
            case COMPLETED:
                throw new IllegalStateException("Already done");
            case CANCELLED:
                break;
        }
    }

    /**
     * Unlike cancel, this does not throw on a completed task.
     */
    protected void cancelIfRunning(){
        if (state == State.RUNNING) cancel();
    }

    public State getState() {
        return state;
    }

    public boolean isCompleted() {
        if (state == State.COMPLETED)
            return true;
        return false;
    }

    public boolean isRunning() {
        if (state == State.RUNNING)
            return true;
        return false;
    }

    public boolean isCancelled() {
        if (state == State.CANCELLED)
            return true;
        return false;
    }

    /**
     * Returns the method that will be passed to the resultSetter
     *
     * @param complete The method to call after a result has been set
     */
    protected abstract T getCompleter(Runnable complete);

    private void complete() {
        switch (state) {
            case RUNNING:
                // The state is set before the handlers run, so a handler that awaits this task is
                // called at once instead of being added to the list being iterated. An exception
                // from a handler skips the ones after it.
                state = State.COMPLETED;

                for (var handler : handlers)
                    call(handler);

                handlers = null;
                break;
            case COMPLETED:
                throw new IllegalStateException("Already done");
            case CANCELLED:
                throw new IllegalStateException("Already cancelled");
        }
    }
}
