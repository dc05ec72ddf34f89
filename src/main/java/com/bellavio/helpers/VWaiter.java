/*
 * Describes a blocking wait that yields no value; withResult wraps it in a Waiter that waits first
 * and then reads its result from a supplier.
 */
package com.bellavio.helpers;

import java.util.function.Supplier;

public interface VWaiter {
	void waitBlockingInterruptible() throws InterruptedException;
	void waitBlocking();
	boolean waitBlockingWasInterrupted();


	/**
	 * The supplier is called only after the wait returns, so it is skipped when the interruptible
	 * wait throws.
	 */
	default <T> Waiter<T> withResult(Supplier<T> resultGetter) {
		return new Waiter<T>() {
			@Override public T waitBlockingInterruptible() throws InterruptedException {
				VWaiter.this.waitBlockingInterruptible();
				return resultGetter.get();
			}
			@Override public T waitBlocking() {
				VWaiter.this.waitBlocking();
				return resultGetter.get();
			}
		};
	}
}
