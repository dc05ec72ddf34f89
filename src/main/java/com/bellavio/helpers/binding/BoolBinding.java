/*
 * Pairs a boolean action with a BoolObservable and feeds it the current value right away.
 */
package com.bellavio.helpers.binding;

import com.bellavio.helpers.BoolConsumer;

public class BoolBinding extends BaseBinding<BoolObservable, BoolConsumer> {

    public BoolBinding(BoolObservable target, BoolConsumer action) {
        super(target, action);
        // Gives the action the observable's current value once, when the binding is built.
        action.accept(target.get());
    }
}
