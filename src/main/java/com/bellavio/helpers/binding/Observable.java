package com.bellavio.helpers.binding;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.DisposableWrapper;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.event.ArgEvent;
import com.bellavio.helpers.event.ArgEventSource;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class Observable<T> {

    private T value;
    private final ArgEventSource<T> source = new ArgEventSource<>();
    public final ArgEvent<T> Changed = source.Event;

    void set(T val, boolean forceUpdate) {
        // Fires only when the new value is neither the same object nor equals the old one. For
        // example, a new but equal String fires nothing, and null after null fires nothing.
        if (forceUpdate || (val != value && (val == null || !val.equals(value)))) {
            this.value = val;

            if (this.source.isUsed()) {
                source.fire(val);
            }
        }
    }

    public T get() {
        return this.value;
    }

    public Binding<T> bind(Consumer<T> consumer) {
        return new Binding<T>(this, consumer);
    }

    /**
     * If the checker already passes, nothing is registered. Otherwise the handler unregisters
     * itself when the checker first passes.
     */
    public Disposable await(Predicate<T> checker) {
        if (checker.test(get())) {
            return () -> {
            };
        } else {
            DisposableWrapper disposable = new DisposableWrapper();
            disposable.Object = Changed.registerHandler(x -> {
                if (checker.test(x)) {
                    disposable.dispose();
                }
            });
            return disposable;
        }
    }

    /**
     * Calls action as soon as checker returns true. If action has been called,
     * checker will no more be called
     *
     * @param checker The checker called when the observable raises a changed
     * event
     * @param action The action called if checker has returned true
     */
    public Disposable await(Predicate<T> checker, Runnable action) {
        // The done flag keeps the action to one run. If the checker already passes, the action
        // runs before await returns.
        MutableBool done = new MutableBool(false);
        return this.await(x -> {
            if (!done.Value && checker.test(x)) {
                done.Value = true;
                action.run();
                return true;
            }
            return false;
        });
    }
}
