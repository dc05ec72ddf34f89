/*
 * Checks the async helpers against a dispatcher thread: where a Task's body and its continuations
 * run, what cancelling drops, awaiting no tasks, a hybrid task started from an interrupted thread,
 * a ticker's rate, and a SubProcess restarted while its old thread still runs. Most steps run
 * inside onDispatcher, and results come back through the results queue.
 */
package com.bellavio.helpers.async;

import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.Waiter;
import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TaskTest
{

    private final ThreadDispatcher dispatcher = ThreadDispatcher.runOnNewThread("test dispatcher", false);
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(10);

    @AfterEach
    void stop()
    {
        dispatcher.dispose();
    }

    /**
     * Runs the action on the dispatcher thread and blocks the test until it returns, handing back
     * its value.
     */
    private <T> T onDispatcher(java.util.function.Supplier<T> action)
    {
        Waiter<T> waiter = dispatcher.dispatchCreateGetWaiter(action);
        return waiter.waitBlocking();
    }

    @Test
    void taskRunsOffThreadAndCompletesOnTheDispatcher() throws Exception
    {
        onDispatcher(() -> {
            Thread dispatcherThread = Thread.currentThread();
            // The body must run on another thread, giving "worker", and the translation on the
            // dispatcher thread, so only "worker done on dispatcher" passes.
            Task.runAsync(() -> Thread.currentThread() != dispatcherThread ? "worker" : "same thread")
                    .awaitAndTranslate(x -> x + (Thread.currentThread() == dispatcherThread ? " done on dispatcher" : " done elsewhere"))
                    .await(results::add);
            return null;
        });
        assertEquals("worker done on dispatcher", results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void cancelledTaskDropsItsResultAndHandlers() throws Exception
    {
        // The delay is returned so the test can check its state after it has fired.
        VTask task = onDispatcher(() -> {
            VTask delay = VTask.delay(0.05);
            delay.await(() -> results.add("delay fired"));
            Task<String> worker = Task.runAsync(() -> {
                try
                {
                    Thread.sleep(10_000);
                    return "finished";
                }
                catch (InterruptedException e)
                {
                    return "interrupted";
                }
            });
            worker.await(results::add);
            // Cancelled right after its handler is added; nothing the worker's body returns after
            // that may reach results, which the 300 ms poll below checks.
            worker.cancel();
            assertTrue(worker.isCancelled());
            return delay;
        });
        assertEquals("delay fired", results.poll(5, TimeUnit.SECONDS));
        assertTrue(task.isCompleted());
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
        // A completed task can no longer be cancelled.
        assertThrows(IllegalStateException.class, task::cancel);
    }

    @Test
    void awaitingAllOfNoTasksIsDoneAtOnce() throws Exception
    {
        onDispatcher(() -> {
            Async.awaitAll().await(() -> results.add("all done"));
            return null;
        });
        assertEquals("all done", results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void aHybridTaskDeliversItsResultWhenTheWaitingThreadIsInterrupted() throws Exception
    {
        onDispatcher(() -> {
            // The dispatcher thread is interrupted before the hybrid task starts, and the flag is
            // cleared afterwards so the thread is not left interrupted.
            Thread.currentThread().interrupt();
            Task.runHybridAsync(() -> "result", 5).await(results::add);
            Thread.interrupted();
            return null;
        });
        assertEquals("result", results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void anUncompensatedTickerTicksAtTheRequestedRate() throws Exception
    {
        AtomicInteger ticks = new AtomicInteger();
        Ticker ticker = onDispatcher(() -> {
            Ticker t = new Ticker("test ticker", 20, ticks::incrementAndGet);
            t.start(false);
            return t;
        });
        Thread.sleep(1000);
        onDispatcher(() -> {
            ticker.stop();
            return null;
        });
        // About 20 in a second; twice that if each sleep counted the previous one as work.
        assertTrue(ticks.get() >= 10 && ticks.get() <= 28, ticks.get() + " ticks");
    }

    @Test
    void aSubProcessStartedAgainBeforeItsEndedThreadReturnsLetsItsDispatcherEnd() throws Exception
    {
        // A dispatcher of its own, since the test checks that it ends.
        ThreadDispatcher own = ThreadDispatcher.runOnNewThread("sub process dispatcher", false);
        CountDownLatch release = new CountDownLatch(1);
        own.dispatchCreateWaiter(() -> {
            SubProcess process = new SubProcess() {};
            process.start("first worker", () -> {
                // Returns only when released, not at the interrupt of end().
                while (release.getCount() > 0)
                {
                    try
                    {
                        release.await();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            });
            // end interrupts the first worker, which keeps running until released, so the second
            // start comes while its thread has not returned.
            process.end();
            process.start("second worker", () -> {});
        }).waitBlocking();
        release.countDown();
        own.dispose();
        // Polls up to 100 × 50 ms, that is 5 s, for the dispatcher to finish.
        for (int i = 0; i < 100 && !own.hasEnded(); i++)
            Thread.sleep(50);
        assertTrue(own.hasEnded());
    }
}
