package com.bellavio.helpers.async.dispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Runs queued actions on whichever thread calls run or runBlocking, and installs this dispatcher
 * via threadDispatcher.set for that time. The previous one is restored on exit, so the calls can
 * nest.
 */
public class ThreadDispatcher extends SimpleDispatcher {

    private final Object lock = new Object();
    private List<Runnable> messageQueue = new ArrayList<>();

    public static void runOnCurrentThread(Consumer<ThreadDispatcher> initialAction) throws InterruptedException {
        ThreadDispatcher dispatcher = new ThreadDispatcher();

        // The initial action is queued rather than called, so it runs inside runBlocking with this
        // dispatcher installed. This method returns only after the dispatcher has ended and the
        // queue is empty.
        dispatcher.dispatch(() -> initialAction.accept(dispatcher));

        dispatcher.runBlocking();
    }

    public static ThreadDispatcher runOnNewThread(String threadName) {
        ThreadDispatcher dispatcher = new ThreadDispatcher();

        new Thread(() -> {
            // An interrupt while the dispatcher is not ending disposes it, so the loop can end.
            // Otherwise runBlocking is entered again to drain what is left.
            while (!dispatcher.hasEnded()) {
                try {
                    dispatcher.runBlocking();
                } catch (InterruptedException ex) {
                    if (!dispatcher.isEnding()) {
                        dispatcher.dispose();
                    }
                }
            }
        }, threadName).start();

        return dispatcher;
    }

    /**
     * Executes all queued actions in the calling thread
     * and returns as soon as the list is empty
     */
    public void run() {
        Dispatcher old = threadDispatcher.get();
        threadDispatcher.set(this);
        try {
            List<Runnable> messageQueue2 = new ArrayList<>();

            while (true) {
                synchronized (lock) {
                    if (messageQueue.isEmpty()) {
                        return;
                    }

                    // Swapping the lists under the lock and running outside it lets actions
                    // dispatch more work without blocking. That work lands in the other list and
                    // runs in the next round.
                    List<Runnable> temp = messageQueue;
                    messageQueue = messageQueue2;
                    messageQueue2 = temp;
                }

                for (Runnable runner : messageQueue2) {
                    runner.run();
                }

                // The list is emptied so it can be swapped back in as the live queue.
                messageQueue2.clear();
            }
        } finally {
            threadDispatcher.set(old);
        }
    }

    /**
     * Executes all queued actions in the calling thread
     * and returns as soon as the dispatcher has ended and the list is empty
     */
    public void runBlocking() throws InterruptedException {
        Dispatcher old = threadDispatcher.get();
        threadDispatcher.set(this);
        try {
            List<Runnable> messageQueue2 = new ArrayList<>();

            while (true) {
                synchronized (lock) {
                    // Ending alone does not stop the loop. Actions already queued still run first.
                    while (messageQueue.isEmpty()) {
                        if (hasEnded()) {
                            return;
                        }
                        lock.wait();
                    }

                    List<Runnable> temp = messageQueue;
                    messageQueue = messageQueue2;
                    messageQueue2 = temp;
                }

                for (Runnable runner : messageQueue2) {
                    runner.run();
                }

                messageQueue2.clear();
            }
        } finally {
            threadDispatcher.set(old);
        }
    }

    @Override
    public void dispose() {
        synchronized (lock) {
            // On its own thread the dispatcher ends at once. From any other thread, ending is
            // queued behind pending actions.
            if (threadDispatcher.get() == this) {
                super.dispose();
            } else {
                this.dispatch(() -> super.dispose());
            }
            // Wakes a waiting runBlocking so it rechecks hasEnded.
            lock.notifyAll();
        }
    }

    @Override
    protected void onEnding() {
        super.onEnding();
        // The last token may be released on another thread, so a waiting runBlocking is woken to see the end.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    protected void dispatchImpl(Runnable run) {
        synchronized (lock) {
            if (hasEnded()) {
                throw new IllegalStateException("Alredy ended");
            }
            this.messageQueue.add(run);
            lock.notifyAll();
        }
    }
}
