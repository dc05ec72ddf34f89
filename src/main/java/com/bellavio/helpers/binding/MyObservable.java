/*
 * Owns an Observable and exposes it as Getter; set notifies only on a real change, setAndUpdate
 * always notifies.
 */
package com.bellavio.helpers.binding;

public class MyObservable<T> {

    public final Observable<T> Getter = new Observable<T>();

    public MyObservable(T initValue) {
        this.set(initValue);
    }

    public MyObservable() {
        
    }
    
    public void set(T value) {
        Getter.set(value, false);
    }

    public void setAndUpdate(T value) {
        Getter.set(value, true);
    }
}
