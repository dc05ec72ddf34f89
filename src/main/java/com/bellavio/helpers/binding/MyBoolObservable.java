package com.bellavio.helpers.binding;

/**
 * The writing side of a {@link BoolObservable}. Only Getter should be handed to readers.
 */
public class MyBoolObservable {

    public final BoolObservable Getter = new BoolObservable();

    public MyBoolObservable(boolean initValue) {
        this.set(initValue);
    }

    public void set(boolean value) {
        Getter.set(value, false);
    }
}
