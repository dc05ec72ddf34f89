/*
 * Pairs an action with a BoolObservable that gates it: tryPerform skips the action and returns
 * false when unavailable, perform throws instead, and bind follows availability changes.
 */
package com.bellavio.helpers.binding;

import com.bellavio.helpers.BoolConsumer;
import com.bellavio.helpers.Misc;

public class Command {

    public final BoolObservable Available;
    private final Runnable runner;

    public Command(BoolObservable available, Runnable runner) {
        this.Available = Misc.notNull(available);
        this.runner = Misc.notNull(runner);
    }

    public Command(Runnable runner) {
        this.runner = Misc.notNull(runner);
        // Without a given availability, Available comes from a MyBoolObservable started at true
        // whose wrapper is not kept.
        this.Available = new MyBoolObservable(true).Getter;
    }

    public boolean tryPerform() {
        if (!Available.get()) {
            return false;
        }

        runner.run();
        return true;
    }

    public void perform() {
        if (!Available.get()) {
            throw new IllegalStateException("Not available");
        }
        runner.run();
    }

    public BoolBinding bind(BoolConsumer consumer){
        return Available.bind(consumer);
    }
}
