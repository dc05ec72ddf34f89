/*
 * Checks two dispatcher edge cases. A LockingDispatcher must give the calling thread back its
 * interrupt flag and its binding after an action throws. A ThreadDispatcher runner that is waiting
 * on a keep-alive token must end once that token is released from another thread.
 */
package com.bellavio.helpers.async.dispatcher;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DispatcherTest
{

    @Test
    void aLockingDispatcherGivesBackTheCallersStateWhenAnActionThrows()
    {
        LockingDispatcher dispatcher = new LockingDispatcher(new Object());
        // Hands the failure back to the caller of dispatch.
        dispatcher.setUnhandledExceptionHandler(e -> {
            throw new IllegalArgumentException(e);
        });
        // The flag is set before dispatch so that the Thread.interrupted check below proves it
        // survives the failing action; that check also clears it again.
        Thread.currentThread().interrupt();
        assertThrows(IllegalArgumentException.class, () -> dispatcher.dispatch(() -> {
            throw new IllegalStateException("fails");
        }));
        assertTrue(Thread.interrupted());
        // Expects getForCurrentThread to throw, so the test thread is no longer tied to the
        // dispatcher once dispatch has returned through the exception.
        assertThrows(IllegalStateException.class, Dispatcher::getForCurrentThread);
    }

    @Test
    void aRunnerEndsWhenTheLastTokenOfAnEndingDispatcherIsReleasedOnAnotherThread() throws InterruptedException
    {
        ThreadDispatcher dispatcher = new ThreadDispatcher();
        DispatcherKeepAliveToken token = dispatcher.createKeepAliveToken();
        // Queued, so the runner ends the dispatcher, which then waits for the token.
        dispatcher.dispose();
        Thread runner = new Thread(() -> dispatcher.createRunner().waitBlocking());
        runner.start();
        // Polls until the runner is parked, because releasing the token earlier would not exercise
        // the wait.
        while (runner.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        token.dispose();
        // A bounded join means a runner that never wakes fails the assertions below instead of
        // hanging the test.
        runner.join(5000);
        assertTrue(dispatcher.hasEnded());
        assertFalse(runner.isAlive());
    }
}
