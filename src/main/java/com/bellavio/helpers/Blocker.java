/*
 * One-shot gate: waiting threads block on the lock until fulfill is called, and later waits return
 * at once because the flag is never reset. Passing in a lock lets it share a monitor with other
 * code.
 */
package com.bellavio.helpers;

public class Blocker implements VWaiter {
	
	private final Object lock;
	private boolean fulfilled = false;
	
	public Blocker() {
		this(new Object());
	}
	
	public Blocker(Object lock) {
		this.lock = lock;
	}
	
	public void fulfill() {
		synchronized (lock) {
			fulfilled = true;
			lock.notifyAll();
		}
	}
	
	@Override
	public void waitBlockingInterruptible() throws InterruptedException {
		synchronized (lock) {
			while (!fulfilled) {
				lock.wait();
			}
		}
	}
	
	@Override
	public boolean waitBlockingWasInterrupted() {
		boolean wasInterrupted = false;
		synchronized (lock) {
			while (!fulfilled) {
				try {
					// An interrupt does not end the wait; it is only recorded so waitBlocking can
					// restore the flag.
					lock.wait();
				} catch (InterruptedException e) {
					wasInterrupted = true;
				}
			}
		}
		return wasInterrupted;
	}
	
	
	@Override
	public void waitBlocking() {
		if (waitBlockingWasInterrupted()) {
			Thread.currentThread().interrupt();
		}
	}
	
}
