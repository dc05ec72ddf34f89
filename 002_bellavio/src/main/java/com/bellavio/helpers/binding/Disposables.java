/*
 * Groups disposables so a single dispose call releases them all: addDisposable appends to a list
 * and hands its argument back, and dispose detaches the list before disposing each entry in
 * insertion order.
 */
package com.bellavio.helpers.binding;

import com.bellavio.helpers.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Disposables implements Disposable {

    private List<Disposable> disposables = new ArrayList<Disposable>();

    public <T> void addDisposable(Observable<T> target, Consumer<T> action) {
        // The Binding made here calls action with target's current value at once, then again on
        // every later change.
        addDisposable(new Binding<T>(target, action));
    }

    public <T extends Disposable> T addDisposable(T disposable) {
        disposables.add(disposable);
        return disposable;
    }

    @Override
    public void dispose() {
        if (disposables != null) {
            List<Disposable> originalDisposables = this.disposables;
            // Nulling the field before the loop makes a repeated or re-entrant dispose call do
            // nothing.
            this.disposables = null;

            for (Disposable disposable : originalDisposables) {
                disposable.dispose();
            }
        }
    }
}
