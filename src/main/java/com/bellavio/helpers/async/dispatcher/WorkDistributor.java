package com.bellavio.helpers.async.dispatcher;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Decides where a {@link Dispatcher}'s background work runs; the callbacks run on the dispatcher.
 *
 * @see Dispatcher#runWorker(Supplier, Consumer, Consumer, String, float)
 * @see Dispatcher#runWorkerWithInterimResults(Function, Consumer, Consumer, String, float)
 */
public interface WorkDistributor {

	/** @return A runnable that cancels the work. */
	<T> Runnable runWorker(Supplier<T> work, Consumer<T> onDone, Consumer<T> handleCancelled, String activity, float secondsUntilAsync);

	/** @return A runnable that cancels the work. */
	<T, V> Runnable runWorkerWithInterimResults(Function<Consumer<V>, T> work, Consumer<List<V>> onInterimResult, Consumer<T> onDone, String activity, float secondsUntilAsync);
}
