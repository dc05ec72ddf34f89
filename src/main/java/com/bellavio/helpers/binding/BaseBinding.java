package com.bellavio.helpers.binding;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.Misc;

/**
 *
 * @param <O> The type of the observable source the binding is attached to
 * @param <A> The interface of the listener (consumer) which is attached to the observables event
 */
public class BaseBinding<O extends BaseObservable, A> implements Disposable {

    private O target;
    private A action;

    /**
     * Unlike Binding, the action is not called with the current value. It runs only on later
     * Changed events.
     */
    public BaseBinding(O target, A action) {
        this.target = Misc.notNull(target, "target");
        this.action = Misc.notNull(action, "action");
        target.Changed.register(action);
    }

    @Override
    public void dispose() {
        // Clearing target first turns a second dispose into a no-op.
        if (target != null) {
            O originalTarget = target;
            target = null;
            originalTarget.Changed.unregister(action);
            action = null;
        }
    }
}
