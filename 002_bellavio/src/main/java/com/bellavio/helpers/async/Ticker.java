package com.bellavio.helpers.async;

import com.bellavio.helpers.Disposable;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Stopwatch;
import com.bellavio.helpers.async.dispatcher.Dispatcher;

/**
 * Repeatedly dispatches a method to the dispatcher of the thread that created the ticker.
 * While running, the ticker keeps that dispatcher alive.
 */
public class Ticker {
    private final String name;
    private final Object lock = new Object();
    private final Runnable clientMethod;
    private final Runnable invokeDispatcher;

    private final Dispatcher dispatcher;

    /**
     * These are read on both the worker thread and the dispatcher thread, so they are volatile.
     */
    private volatile Worker lastWorker;
    private volatile long currentSyncNumber;
    private volatile long workerSyncNumber;

    private double tps;

    private boolean shouldYield = false;

    private long timeLastCall;

    /**
     * Whether the worker thread is started as a daemon thread.
     */
    public boolean Daemon = false;
    /**
     * Will automatically call 'sync' when the interval between two ticks reaches this amount.
     */
    public float AutoSyncSeconds = 1.0f;

    /**
     * Creates a ticker that will repeatedly call the specified method.
     *
     * @param name           The name displayed for the thread that calls the runner
     * @param tps            How many times per second to call the runner
     * @param runner         The method to call repeatedly
     */
    public Ticker(String name, double tps, Runnable runner) {
        this.name = name;
        this.tps = tps;
        dispatcher = Dispatcher.getForCurrentThread();
        clientMethod = runner;
        // onTick queues this from the worker thread, and this in turn queues the actual tick, so
        // each tick passes through the dispatcher twice.
        invokeDispatcher = () -> dispatcher.dispatch(this::onDispatchedTick);
    }

    private void onTick() {
    	dispatcher.dispatch(invokeDispatcher);
    }

    private void onDispatchedTick() {
        // Ticks are dropped once the ticker is stopped. After a sync they are also dropped until
        // the worker has reported the current sync number through onSync.
        if (lastWorker == null || workerSyncNumber != currentSyncNumber)
            return;

        if (AutoSyncSeconds > 0) {
            long now = System.nanoTime();

            // With the default of 1 second, a 1.2 s gap between two ticks triggers a resync. This
            // tick still runs, and later ones are dropped until the worker resynchronizes.
            if (Stopwatch.getSeconds(timeLastCall, now) >= AutoSyncSeconds) {
                sync();
                Log.print("Ticker '" + name + "' is dropping ticks! Missing interval: " + Stopwatch.getMillis(timeLastCall, now) + " ms", Log.LOG_WARNING);
            }

            timeLastCall = now;
        }

        clientMethod.run();
    }

    private void onSync(long number) {
        // The number is written on the dispatcher thread, in order with the ticks queued there.
        dispatcher.dispatch(() -> workerSyncNumber = number);
    }

    /**
     * Sets the new rate and resets the timing of the running worker.
     */
    public void setTicksPerSecond(double tps) {
        // Kept for the next start. A running worker applies the new rate at its next loop
        // iteration.
        this.tps = tps;

        synchronized (lock) {
            if (lastWorker != null)
                lastWorker.updateTPS(tps);
        }
    }

    /**
     * Starts a worker thread that dispatches the ticks, unless one is already running.
     *
     * @param compensate If set to true, will attempt to keep up a constant rate of ticks per second
     */
    public void start(boolean compensate) {
        synchronized (lock) {
            if (lastWorker == null) {
                // Resetting the last call time keeps a long pause between stop and start from
                // triggering an auto sync. Matching the sync numbers lets ticks through even if
                // sync was called while stopped.
                timeLastCall = System.nanoTime();
                workerSyncNumber = currentSyncNumber;
                // Daemon and tps are read only here, so a change to Daemon takes effect at the
                // next start.
                lastWorker = new Worker(compensate, tps, Daemon);
            }
        }
    }

    /**
     * No more ticks will be dispatched after this is called.
     */
    public void stop() {
        synchronized (lock) {
            if (lastWorker != null) {
                // The thread notices this after its current sleep. Ticks already queued are
                // dropped because lastWorker is null.
                lastWorker.running = false;
                lastWorker = null;
            }
        }
    }

    /**
     * Resets the timing of the worker. Ticks are dropped until the worker has resynchronized.
     */
    public void sync() {
        synchronized (lock) {
            currentSyncNumber++;
            if (lastWorker != null)
                lastWorker.syncDrop = true;
        }
    }

    private class Worker {
        private volatile boolean running;
        /**
         * Starts true, so the first loop iteration computes the interval.
         */
        private volatile boolean syncDrop;
        private volatile double tps;

        private final boolean compensate;
        private final boolean yields;
        private final Disposable keepAliveToken;

        Worker(boolean compensate, double tps, boolean daemon) {
            // Held for the worker's lifetime and released by onEnded on the dispatcher thread.
            keepAliveToken = dispatcher.createKeepAliveToken();
            yields = shouldYield;
            running = true;
            syncDrop = true;
            this.compensate = compensate;
            this.tps = tps;

            var thread = new Thread(this::run, name == null ? "Ticker" : name);
            thread.setDaemon(daemon);
            thread.start();
        }

        public void updateTPS(double newtps) {
            tps = newtps;
            syncDrop = true;
        }

        private void onEnded() {
            keepAliveToken.dispose();
        }

        private void run() {
            try {
                long shouldTime = 0;
                if (!compensate) {
                    long startTime = System.nanoTime();

                    while (running) {
                        onTick();

                        if (syncDrop) {
                            // For example, 20 ticks per second gives 50,000,000 ns, so a tick
                            // whose dispatch took 2 ms is followed by a 48 ms sleep.
                            shouldTime = (long) (1.0e9d / tps);
                            syncDrop = false;
                            onSync(currentSyncNumber);
                        }

                        double msLeft = (shouldTime - (System.nanoTime() - startTime)) / 1e6d;
                        long wholeMsLeft = Math.round(msLeft);

                        if (wholeMsLeft > 0)
                            Thread.sleep(wholeMsLeft);
                        else if (yields)
                            Thread.yield();

                        // Timing restarts after the sleep, so any oversleeping is not made up and
                        // the rate drifts below tps.
                        startTime = System.nanoTime();
                    }
                } else {
                    long startTime = 0;
                    long ticks = 0;
                    long lastTime = shouldTime;

                    while (running) {
                        onTick();

                        long now = System.nanoTime();
                        if (syncDrop) {
                            // Cleared before currentSyncNumber is read. A sync arriving in between
                            // sets it again and causes another resync instead of being lost.
                            syncDrop = false;
                            startTime = now;
                            ticks = 0;
                            shouldTime = lastTime = (long) (1.0e9d / tps);
                            onSync(currentSyncNumber);
                        }

                        // After n ticks, n intervals should have passed since startTime. At 50 tps
                        // (20,000,000 ns), the first tick after a resync sleeps (20M + 20M) / 2 =
                        // 20 ms. At tick 10, with 205 ms elapsed and a previous 20M, it sleeps
                        // (200M - 205M + 20M) / 2 = 7.5M ns, which becomes 7 ms.
                        ticks++;

                        // Averages the remaining time with the previous sleep to smooth out jitter
                        long sleepTime = (ticks * shouldTime - (now - startTime) + lastTime) / 2;
                        // lastTime keeps the value in nanoseconds. The conversion to whole
                        // milliseconds truncates, and a negative result skips the sleep.
                        lastTime = sleepTime;
                        sleepTime = sleepTime / 1000000;

                        if (sleepTime > 0)
                            Thread.sleep(sleepTime);
                        else if (yields)
                            Thread.yield();
                    }
                }
            } catch (InterruptedException ignored) {
            } finally {
                // Runs on every exit, including interruption, which ends the loop silently, and
                // exceptions thrown from onTick.
                dispatcher.dispatch(this::onEnded);
            }
        }
    }
}
