/*
 * Checks that the canceler from runWorker, run after its work has finished, does not interrupt
 * what that pooled SwingWorker thread runs next. The first work records its thread, and ten
 * blocking workers then fill the pool so that one of them lands on that thread. The canceler then
 * runs, and that worker reports whether it was interrupted.
 */
package com.bellavio.helpers.async.dispatcher;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingWorker;

import org.junit.jupiter.api.Test;

class SwingWorkerWorkDistributorTest
{

    @Test
    void cancellingFinishedWorkLeavesThePooledThreadsNextWorkAlone() throws Exception
    {
        AtomicReference<Thread> workThread = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // Both callbacks count down, so the latch opens whichever of the two is called when the
        // work ends.
        Runnable canceler = new SwingWorkerWorkDistributor(null).runWorker(() -> {
            workThread.set(Thread.currentThread());
            return 1;
        }, x -> done.countDown(), x -> done.countDown(), null, 0);
        assertTrue(done.await(5, TimeUnit.SECONDS));

        // SwingWorker's pool has ten threads; ten waiting workers take every free one, the
        // finished work's thread included
        CountDownLatch release = new CountDownLatch(1);
        Map<Thread, SwingWorker<Boolean, Void>> next = new ConcurrentHashMap<>();
        for (int i = 0; i < 10; i++)
            new SwingWorker<Boolean, Void>()
            {
                @Override
                protected Boolean doInBackground() throws InterruptedException
                {
                    next.put(Thread.currentThread(), this);
                    release.await();
                    // Thread.interrupted returns the flag and clears it, so true here would mean
                    // the canceler reached this worker.
                    return Thread.interrupted();
                }
            }.execute();
        long end = System.currentTimeMillis() + 5_000;
        // Waits up to five seconds for the recorded thread to pick up one of the ten workers.
        while (!next.containsKey(workThread.get()) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertTrue(next.containsKey(workThread.get()));

        canceler.run();
        release.countDown();
        // get blocks until that worker ends after the release; false means it was never
        // interrupted.
        assertFalse(next.get(workThread.get()).get(5, TimeUnit.SECONDS));
    }
}
