/*
 * Connects observables to consumers and derives new observables from existing ones. A Binding
 * instance delivers the current value once, then forwards every Changed event until disposed. The
 * translate methods build an owned observable, kept current by Changed handlers on the sources,
 * and return its read side with a disposable for those handlers. The bind methods call a consumer
 * with the combined latest values whenever any source changes.
 */
package com.bellavio.helpers.binding;

import com.bellavio.helpers.BiBoolConsumer;
import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.DisposableWrapper;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Pair;
import com.bellavio.helpers.TriConsumer;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class Binding<T> implements Disposable {

    private Observable<T> target;
    private Consumer<T> action;

    public Binding(Observable<T> target, Consumer<T> action) {
        this.target = Misc.notNull(target, "target");
        this.action = Misc.notNull(action, "action");
        // Calling action before registering hands the consumer the current value right away, so it
        // needs no separate initial read.
        action.accept(target.get());
        target.Changed.register(action);
    }

    @Override
    public void dispose() {
        if (target != null) {
            Observable<T> originalTarget = target;
            // Clearing target first makes any later dispose call skip the unregister.
            target = null;
            originalTarget.Changed.unregister(action);
            action = null;
        }
    }

    public static <A> Pair<BoolObservable, Disposable> translate(Observable<A> ob1, Predicate<A> evaluate) {
        // The derived value is computed from ob1 at once, so the returned observable starts in
        // step with its source rather than at a default.
        MyBoolObservable observable = new MyBoolObservable(evaluate.test(ob1.get()));
        DisposableWrapper registerAtObs = new DisposableWrapper(
                ob1.Changed.registerHandler((a) -> {
                    observable.set(evaluate.test(a));
                }));

        // Only the Getter is returned, and Observable.set is package-private, so code outside this
        // package can read and listen to the derived value but not set it.
        return new Pair<>(observable.Getter, registerAtObs::dispose);
    }

    public static <A, R> Pair<Observable<R>, Disposable> translate(Observable<A> ob1, Function<A, R> evaluate) {
        MyObservable<R> observable = new MyObservable<R>(evaluate.apply(ob1.get()));
        DisposableWrapper registerAtObs = new DisposableWrapper(
                ob1.Changed.registerHandler((a) -> {
                    observable.set(evaluate.apply(a));
                }));

        return new Pair<>(observable.Getter, registerAtObs::dispose);
    }

    public static <A, B, R> Pair<Observable<R>, Disposable> translate(Observable<A> ob1, Observable<B> ob2, BiFunction<A, B, R> evaluate) {
        MyObservable<R> observable = new MyObservable<R>(evaluate.apply(ob1.get(), ob2.get()));
        DisposableWrapper registerAtObs1 = new DisposableWrapper(
                ob1.Changed.registerHandler((a) -> {
                    // The handler takes ob1's new value as a but reads ob2's current value, so a
                    // change to either source recomputes from both latest values.
                    observable.set(evaluate.apply(a, ob2.get()));
                }));
        DisposableWrapper registerAtObs2 = new DisposableWrapper(
                ob2.Changed.registerHandler((b) -> {
                    observable.set(evaluate.apply(ob1.get(), b));
                }));

        return new Pair<>(observable.Getter, () -> {
            // Registrations are released in the order they were made; the second is disposed only
            // when tryDispose on the first returns true.
            if (registerAtObs1.tryDispose()) {
                registerAtObs2.dispose();
            }
        });
    }

    public static <A, B> Disposable bind(Observable<A> ob1, Observable<B> ob2, BiConsumer<A, B> evaluate) {
        DisposableWrapper registerAtObs1 = new DisposableWrapper(
                ob1.Changed.registerHandler((a) -> {
                    evaluate.accept(a, ob2.get());
                }));
        DisposableWrapper registerAtObs2 = new DisposableWrapper(
                ob2.bind(b -> {
                    evaluate.accept(ob1.get(), b);
                }));

        // This call gives the consumer the combined start state even though ob1's handler only
        // reacts to later changes.
        evaluate.accept(ob1.get(), ob2.get());
        return () -> {
            if (registerAtObs1.tryDispose()) {
                registerAtObs2.dispose();
            }
        };
    }

    public static <A, B, C> Disposable bind(Observable<A> ob1, Observable<B> ob2, Observable<C> ob3, TriConsumer<A, B, C> evaluate) {
        DisposableWrapper registerAtObs1 = new DisposableWrapper(
                ob1.Changed.registerHandler((x) -> {
                    evaluate.accept(x, ob2.get(), ob3.get());
                }));
        DisposableWrapper registerAtObs2 = new DisposableWrapper(
                ob2.bind(x -> {
                    evaluate.accept(ob1.get(), x, ob3.get());
                }));
        DisposableWrapper registerAtObs3 = new DisposableWrapper(
                ob3.bind(x -> {
                    evaluate.accept(ob1.get(), ob2.get(), x);
                }));

        evaluate.accept(ob1.get(), ob2.get(), ob3.get());
        return () -> {
            if (registerAtObs1.tryDispose()) {
                registerAtObs2.dispose();
                registerAtObs3.dispose();
            }
        };
    }

    /**
     * Same shape as the generic two-source bind, but the values reach the BiBoolConsumer as
     * primitive booleans.
     */
    public static Disposable bind(BoolObservable ob1, BoolObservable ob2, BiBoolConsumer evaluate) {
        DisposableWrapper registerAtObs1 = new DisposableWrapper(
                ob1.Changed.registerHandler((a) -> {
                    evaluate.accept(a, ob2.get());
                }));
        DisposableWrapper registerAtObs2 = new DisposableWrapper(
                ob2.bind(b -> {
                    evaluate.accept(ob1.get(), b);
                }));

        evaluate.accept(ob1.get(), ob2.get());
        return () -> {
            if (registerAtObs1.tryDispose()) {
                registerAtObs2.dispose();
            }
        };
    }
}
