/*
 * Holds one boolean, starting false, and fires it through a BoolEventSource when it changes; set
 * is package-private, so other code reads through get, bind, await and Changed.
 */
package com.bellavio.helpers.binding;

import com.bellavio.helpers.BoolConsumer;
import com.bellavio.helpers.BoolPredicate;
import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.event.BoolEvent;
import com.bellavio.helpers.event.BoolEventSource;

public class BoolObservable extends BaseObservable<BoolConsumer, BoolPredicate, BoolEventSource, BoolEvent> {

    private boolean value;

    void set(boolean val, boolean forceUpdate) {
        // Example: with value false, set(false, false) does nothing, while set(false, true) fires
        // false again.
        if (forceUpdate || val != value) {
            this.value = val;

            if (this.source.isUsed()) {
                source.fire(val);
            }
        }
    }

    public BoolBinding bind(BoolConsumer consumer) {
        return new BoolBinding(this, consumer);
    }

    @Override
    protected BoolEventSource createEventSource() {
        return new BoolEventSource();
    }

    @Override
    protected Disposable createChangedHandler(Runnable run) {
        // Adapts the Runnable used by BaseObservable.await to the event's BoolConsumer, ignoring
        // the value.
        return Changed.registerHandler(x -> run.run());
    }

    @Override
    protected boolean test(BoolPredicate checker) {
        return checker.test(value);
    }

    public boolean get() {
        return this.value;
    }
}
