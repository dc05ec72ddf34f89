package com.bellavio.helpers.binding;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.DisposableWrapper;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.event.BaseEvent;
import com.bellavio.helpers.event.BaseEventSource;

import java.util.function.BooleanSupplier;

/**
 * C is the listener type, P the predicate type passed to test, S and E the event source and its
 * public event.
 */
public abstract class BaseObservable<C, P, S extends BaseEventSource<C, E>, E extends BaseEvent<C>> {

    protected final S source = createEventSource();
    public final E Changed = source.Event;

    protected abstract S createEventSource();

    protected abstract boolean test(P checker);

    protected abstract Disposable createChangedHandler(Runnable run);

    /**
     * If the tester already holds, nothing is registered and a no-op is returned. Otherwise the
     * handler disposes its own registration the first time the tester holds.
     */
    private Disposable _await(BooleanSupplier tester) {
        if (tester.getAsBoolean()) {
            return () -> {};
        } else {
            DisposableWrapper disposable = new DisposableWrapper();
            disposable.Object = createChangedHandler(() -> {
                if (tester.getAsBoolean()) {
                    disposable.dispose();
                }
            });
            return disposable;
        }
    }

    public Disposable await(P checker) {
        return _await(() -> test(checker));
    }

    /**
     * Calls action as soon as checker returns true. If action has been called,
     * checker will no more be called
     *
     * @param checker The checker called when the observable raises a changed
     * event
     * @param action The action called if checker has returned true
     */
    public Disposable await(P checker, Runnable action) {
        // The done flag keeps the action to one run, even if the tester is called again. If the
        // checker already passes, the action runs before await returns.
        MutableBool done = new MutableBool(false);
        return _await(() -> {
            if (!done.Value && test(checker)) {
                done.Value = true;
                action.run();
                return true;
            }
            return false;
        });
    }
}
