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
        Thread.currentThread().interrupt();
        assertThrows(IllegalArgumentException.class, () -> dispatcher.dispatch(() -> {
            throw new IllegalStateException("fails");
        }));
        assertTrue(Thread.interrupted());
        assertThrows(IllegalStateException.class, Dispatcher::getForCurrentThread);
    }
}
