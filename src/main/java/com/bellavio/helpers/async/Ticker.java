package com.bellavio.helpers.async;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Stopwatch;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.async.dispatcher.DispatcherKeepAliveToken;

/**
 * Runs clientMethod on the dispatcher of the constructing thread, at a rate kept by a background
 * Worker thread. Each tick is checked against a sync number, so a resync discards ticks that are
 * already queued.
 */
public class Ticker {

    /**
     * Timing parameters handed to the worker thread when it has to resynchronize
     */
    private final class SyncInfo {
        public final double TicksPerSecond;
        public final double Sec_InitialDelay;
        public final boolean DroppedTicks;

        SyncInfo(double tps, double sec_initialDelay, boolean droppedTicks) {
            TicksPerSecond = tps;
            Sec_InitialDelay = sec_initialDelay;
            DroppedTicks = droppedTicks;
        }
    }

    private class Worker {

        private volatile boolean _running;
        /**
         * A non-null value means a resync is pending. Other threads set it; the worker consumes
         * and clears it under lock.
         */
        private volatile SyncInfo _syncInfo;
        private final boolean _compensate;
        private final boolean _yields;
        private final DispatcherKeepAliveToken keepAliveToken;
        private final Thread _thread;

        Worker(boolean compensate, double tps, double sec_initialDelay, boolean daemon) {
            _running = true;
            keepAliveToken = dispatcher.createKeepAliveToken();
            // ShouldYield is read once here, so changing it later does not affect a running
            // worker.
            _yields = ShouldYield;

            _compensate = compensate;
            // The first schedule is built from this SyncInfo. DroppedTicks set to true makes it
            // start from now plus the initial delay.
            _syncInfo = new SyncInfo(tps, sec_initialDelay, true);
            _thread = new Thread(this::run, name == null ? "Ticker" : name);
            _thread.setDaemon(daemon);
            _thread.start();
        }

        public void resync() {
            resync(_tps, 0, true);
        }

        private void resync(double tps, double sec_initialDelay, boolean droppedTicks) {
            _syncInfo = new SyncInfo(tps, sec_initialDelay, droppedTicks);
            // The interrupt cuts a pending sleep short so the new timing applies at once.
            _thread.interrupt();
        }

        public void stop() {
            _running = false;
            _thread.interrupt();
        }

        private void onEnded() {
            keepAliveToken.dispose();
        }

        private void run() {
            try {
                if (_compensate)
                    runCompensated();

                else
                    runUncompensated();

            } finally {
                // Runs even if the loop throws. The keep-alive token is disposed through the
                // dispatcher.
                dispatcher.dispatch(this::onEnded);
            }
        }

        private void runCompensated() {
            long sw_start = Stopwatch.start();
            long sw_lastTick = sw_start;
            long ticksProcessed = 0;
            double tps = 1;
            boolean sleptLastTime = false;

            //noinspection DataFlowIssue
            while (_running) {
                final var sw_now = Stopwatch.start();

                if (_syncInfo != null) {
                    synchronized (lock) {
                        tps = _syncInfo.TicksPerSecond;
                        // DroppedTicks restarts the schedule from now and forgets the backlog.
                        // Otherwise the phase continues from the last tick. In both cases the
                        // initial delay is added and the tick count restarts.
                        sw_start = (_syncInfo.DroppedTicks ? sw_now : sw_lastTick) + Stopwatch.fromSeconds(_syncInfo.Sec_InitialDelay);
                        ticksProcessed = 0;
                        _syncInfo = null;
                        onSync();
                    }
                }

                // The schedule is absolute: at 20 tps, tick 5 falls 0.25 s after sw_start. A slow
                // tick is therefore followed by catch-up ticks with no sleep.
                final var sw_nextTick = sw_start + Stopwatch.fromSeconds(ticksProcessed / tps);
                final var nanosToSleep = sw_nextTick - sw_now;
                final var msToSleep = Stopwatch.toMillis(nanosToSleep);

                if (msToSleep <= 0) {
                    sw_lastTick = sw_nextTick;

                    // Yields only between back-to-back ticks, that is, while catching up.
                    if (!sleptLastTime && _yields)
                        Thread.yield();

                    sleptLastTime = false;
                    // Blocks this thread until the dispatcher has run invokeDispatcher.
                    onTickWaitBlocking();
                    // Restart the count from now once it gets large
                    if (ticksProcessed == Integer.MAX_VALUE) {
                        ticksProcessed = 0;
                        sw_start = sw_now;
                    }
                    ticksProcessed++;
                    continue;
                }
                sleptLastTime = true;

                // Interrupts come from resync and stop. After waking, the loop rechecks _running
                // and _syncInfo.
                try {
                    // The nanos argument is the sub-millisecond remainder of a positive
                    // nanosToSleep. It stays within 0..999_999, as Thread.sleep requires.
                    Thread.sleep(msToSleep, (int) (nanosToSleep % 1_000_000));
                } catch (InterruptedException ex) {
                } // Ignore
            }
        }

        private void runUncompensated() {
            // Stays zero until the first SyncInfo is read after the first tick. This mode reads
            // only TicksPerSecond, never the initial delay.
            long shouldTime = 0;

            while (_running) {
                // Clears an interrupt left by resync or stop so it cannot cut the next sleep
                // short. Their requests are still carried by _syncInfo and _running.
                Thread.interrupted();
                long now = System.nanoTime();

                // Process a tick
                onTickWaitBlocking();

                if (_syncInfo != null)
                    synchronized (lock) {
                        shouldTime = Stopwatch.fromSeconds(1 / _syncInfo.TicksPerSecond);
                        _syncInfo = null;
                        onSync();
                    }

                // Let other threads run while waiting. Only the time this tick took is taken off
                // the interval; the sleep before it is not.
                long sleepTime = Math.round((shouldTime - (System.nanoTime() - now)) / 1e6);

                try {
                    if (sleepTime > 0)
                        Thread.sleep(sleepTime);
                    else if (_yields)
                        Thread.yield();
                } catch (InterruptedException ex) {
                } // Don't care
            }
        }
    }

    private final String name;
    private final Object lock = new Object();
    private final Runnable clientMethod;
    private final Runnable invokeDispatcher;
    private final Dispatcher dispatcher;

    /**
     * Read on the dispatcher thread in onDispatchedTick without the lock.
     */
    private volatile Worker lastWorker;
    private long currentSyncNumber;
    /**
     * Compared with currentSyncNumber in onDispatchedTick. It is set by start and by the task that
     * onSync dispatches.
     */
    private long workerSyncNumber;

    private double _tps;
    private long timeLastCall;

    /**
     * Daemon and ShouldYield are read when a worker is created. AutoSyncSeconds is read on every
     * tick, and a value of 0 or less disables auto-sync.
     */
    public boolean Daemon = false;
    public double AutoSyncSeconds = 1f;
    public boolean ShouldYield = false;

    public Ticker(String name, double ticksPerSecond, Runnable runner) {
        this.name = name;
        this._tps = ticksPerSecond;
        this.dispatcher = Dispatcher.getForCurrentThread();
        this.clientMethod = runner;

        this.invokeDispatcher = () -> dispatcher.dispatch(this::onDispatchedTick);
    }

    private void onTickWaitBlocking() {
        dispatcher.dispatchCreateWaiter(invokeDispatcher).waitBlocking();
    }

    private void onDispatchedTick() {
        // Drop tick if sync number has changed
        if (lastWorker == null || workerSyncNumber != currentSyncNumber)
            return;

        if (AutoSyncSeconds > 0) {
            final long now = System.nanoTime();

            // A gap of at least AutoSyncSeconds since the previous tick forces a resync, for
            // example a 1300 ms gap when the setting is 1 s. The current tick still runs
            // afterwards.
            if (Stopwatch.getSeconds(timeLastCall, now) >= AutoSyncSeconds) {
                sync();
                Log.print("Ticker '" + name + "' is dropping ticks! Missing interval: "
                                + Stopwatch.getMillis(timeLastCall, now) + " ms",
                        Log.LOG_WARNING);
            }

            timeLastCall = now;
        }

        clientMethod.run();
    }

    /**
     * The worker calls this while already holding lock, which Java allows to be re-entered. The
     * number is handed to the dispatcher, so ticks queued after that dispatch are accepted again.
     */
    private void onSync() {
        final long knownSyncNumber;
        synchronized (lock) {
            knownSyncNumber = currentSyncNumber;
        }

        dispatcher.dispatch(() -> workerSyncNumber = knownSyncNumber);
    }

    /**
     * Changes ticker speed, without changing state
     */
    public void setTicksPerSecond(double ticksPerSecond) {
        // The initial delay defaults to one interval, so 10 tps gives 0.1 s. Because ticks are not
        // marked dropped, it is measured from the last tick.
        setTicksPerSecond(ticksPerSecond, 1 / ticksPerSecond);
    }

    /**
     * Changes ticker speed, and re-delays initial tick.
     * When starting a ticker, the first tick should not be considered until after (or, until its delay) the interval.
     * This method exists to accommodate that.
     * Set initialDelay to 0 if you want the next tick to be run immediately, regardless of your tick speed.
     */
    public void setTicksPerSecond(double ticksPerSecond, double sec_initialDelay) {
        // Stored even while stopped, so a later start uses it.
        this._tps = ticksPerSecond;
        synchronized (lock) {
            if (lastWorker != null)
                lastWorker.resync(ticksPerSecond, sec_initialDelay, false);
        }
    }

    /**
     * Starts a ticker. Throws an exception if already running.
     *
     * @param compensate Should ticks be compensated? If set to false, the runner will be called on a loose-schedule
     *                   around the speed defined by TicksPerSecond. If true, the runner will have a regular
     *                   interval independent of the processing speed. Note: the runner will never be called in parallel.
     */
    public void start(boolean compensate) {
        start(compensate, 0.0);
    }

    /**
     * Starts a ticker. Throws an exception if already running.
     *
     * @param compensate   Should ticks be compensated? If set to false, the runner will be called on a loose-schedule
     *                     around the speed defined by TicksPerSecond. If true, the runner will have a regular
     *                     interval independent of the processing speed. Note:
     *                     the runner will never be called in parallel.
     * @param initialDelay Time to wait before processing the first tick.
     */
    public void start(boolean compensate, double initialDelay) {
        synchronized (lock) {
            if (lastWorker != null)
                throw new IllegalStateException("Already running");

            // Resetting timeLastCall keeps idle time out of the first auto-sync check. Matching
            // workerSyncNumber lets ticks through right away.
            timeLastCall = System.nanoTime();
            workerSyncNumber = currentSyncNumber;
            lastWorker = new Worker(compensate, _tps, initialDelay, Daemon);
        }
    }


    public void start() {
        start(true);
    }

    public void stop() {
        synchronized (lock) {
            if (lastWorker != null) {
                lastWorker.stop();
                // Clearing lastWorker makes any already-queued ticks drop. The thread is
                // interrupted but not joined.
                lastWorker = null;
            }
        }
    }

    /**
     * Notifies the ticker background thread to consider its
     * timing to be "out of sync" with the runner thread.
     * Ticks already queued are dropped and the thread
     * restarts its schedule relative to now.
     */
    public void sync() {
        synchronized (lock) {
            // Incrementing the number invalidates every tick queued so far.
            currentSyncNumber++;

            if (lastWorker != null)
                lastWorker.resync();
        }
    }
}
