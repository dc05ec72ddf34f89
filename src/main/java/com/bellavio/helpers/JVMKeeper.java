/*
 * Starts a thread named "Keep JVM running" that blocks on a Blocker until the returned Disposable
 * fulfills it; if the thread is interrupted, it ends with a WrapException.
 */
package com.bellavio.helpers;

public final class JVMKeeper
{
	public static Disposable createThread()
	{
		Blocker blocker = new Blocker();
		new Thread(() -> {
			try
			{
				blocker.waitBlockingInterruptible();
			}
			catch (InterruptedException e)
			{
				throw new WrapException(e);
			}
		}, "Keep JVM running").start();
		return blocker::fulfill;
	}
	
	private JVMKeeper() { }
}
