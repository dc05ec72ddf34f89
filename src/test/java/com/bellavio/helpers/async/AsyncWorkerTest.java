/*
 * Aborts a worker while its doWork sleeps and checks what follows: the two postBlocking calls must
 * return normally, without InterruptedException, and the result must reach handleCancelled rather
 * than onDone.
 */
package com.bellavio.helpers.async;

import static org.junit.jupiter.api.Assertions.*;

import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AsyncWorkerTest
{

    /**
     * A new dispatcher thread per test instance, disposed after each test.
     */
    private final ThreadDispatcher dispatcher = ThreadDispatcher.runOnNewThread("test dispatcher", false);
    /**
     * Collects what the worker's callbacks report, in order; add throws if more than ten arrive.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(10);

    @AfterEach
    void stop()
    {
        dispatcher.dispose();
    }

    @Test
    void postsWaitingOnTheDispatcherReturnAfterAnAbort() throws Exception
    {
        // The worker is created and started on the dispatcher thread and handed back to the test.
        AsyncWorker<String> worker = dispatcher.dispatchCreateGetWaiter(() -> {
            AsyncWorker<String> w = new AsyncWorker<>("test worker")
            {
                @Override
                protected String doWork()
                {
                    try
                    {
                        Thread.sleep(10_000);
                    }
                    catch (InterruptedException e)
                    {
                        // the abort's interrupt ends up here, so the posts below wait normally
                    }
                    try
                    {
                        postBlocking(continuer -> {
                            results.add("action");
                            continuer.run();
                        });
                        postBlocking(() -> {
                            results.add("task action");
                            return VTask.COMPLETED_TASK;
                        });
                        return "posts returned";
                    }
                    catch (InterruptedException e)
                    {
                        return "interrupted";
                    }
                }

                @Override
                protected void onDone(String result)
                {
                    results.add("done");
                }

                @Override
                protected void handleCancelled(String result)
                {
                    results.add(result);
                }
            };
            w.execute();
            return w;
        }).waitBlocking();
        // abort runs on the dispatcher thread; waitBlocking returns once it has.
        dispatcher.dispatchCreateWaiter(worker::abort).waitBlocking();
        // "posts returned" must be the first and only entry: neither posted action adds its text,
        // which would have come before it, and onDone adds nothing.
        assertEquals("posts returned", results.poll(5, TimeUnit.SECONDS));
        assertTrue(results.isEmpty());
    }
}
