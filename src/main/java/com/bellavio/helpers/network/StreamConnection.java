/*
 * Base class for connections built on an input and an output stream. initialize, which subclasses
 * call once, starts a Sender for output and a Receiver for input, and both report failures to
 * internalDisconnect. Disconnecting flags the ReceiverHelper so reading stops, then either closes
 * at once or closes only the receiver and delays onClose so the sender can drain; the disconnected
 * event fires in both cases. Counters, buffering and sending delegate to the Sender, so they
 * require initialize first.
 */
package com.bellavio.helpers.network;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.async.dispatcher.Dispatcher;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamConnection extends AbstractConnection {
    /**
     * Numbers connections for thread names. Once the counter reaches MAX_VALUE, the next number is
     * MIN_VALUE.
     */
    private static volatile int counter = 0;

    /**
     * Captured from the thread that constructs the connection. Received handlers are dispatched
     * there.
     */
    private final Dispatcher dispatcher = Dispatcher.getForCurrentThread();
    private final int number;

    private boolean connected = true;
    private boolean started;

    private String prefix;
    private Sender sender;
    private ReceiverHelper lastReceiverHelper;
    private VTask _taskPendingSenderDisconnect;

    public StreamConnection() {
        if (counter == Integer.MAX_VALUE) counter = Integer.MIN_VALUE;
        this.number = counter++;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
    public String getPrefix() { return prefix; }

    @Override
    public int getBufferSize() {
        return sender.getBufferSize();
    }

    public void ensureNotStarted() {
        if (started) throw new IllegalStateException("already bound");
    }

    @Override
    public long getBytesSent() {
        return sender.getBytesSent();
    }
    @Override
    public long getPacketsSent() {
        return sender.getPacketsSent();
    }

    protected void initialize(InputStream in, OutputStream out, ReceivingCallback receive) {
        Misc.notNull(in);
        Misc.notNull(out);

        started = true;
        // For example, prefix "Game" and number 5 give the thread names "Game Sender (#5)" and
        // "Game Receiver (#5)".
        String pre = (prefix == null) ? "" : prefix + " ";
        String post = " (#" + number + ")";

        sender = new Sender(pre + "Sender" + post, out, this::internalDisconnect);
        // isConnected serves as IsActive, so handlers that run after a disconnect are skipped.
        lastReceiverHelper = new ReceiverHelper(dispatcher, in, this::isConnected);
        new Receiver(
                pre + "Receiver" + post, receive, lastReceiverHelper,
                this::internalDisconnect
        );
    }


    @Override
    public void send(byte[] data, boolean reliable) {
        if (!connected) throw new IllegalStateException("Connection is closed");
        Misc.notNull(data);
        // Empty arrays never reach the Sender. The reliable flag is not used for stream
        // connections.
        if (data.length == 0) return;
        sender.send(data);
    }

    @Override
    public void flushMessages() {
        sender.flushMessages();
    }

    @Override
    public void setSending(boolean value) {
        // Sending off means buffering on, so setSending(true) releases any held messages.
        sender.setBufferMessages(!value);
    }
    @Override
    public boolean isSending() {
        return !sender.isBufferingMessages();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    protected void onClose() {
        sender.end();
    }

    private void internalDisconnect(Exception ex) {
        internalDisconnect(ex, 0);
    }

    private void internalDisconnect(Exception ex, double timeForRemainingMessagesInSeconds) {
        // Only the first disconnect acts. Later failure reports from the other thread return here.
        if (!connected) return;

        // Flagging the helper makes the receiving thread's next check drain the stream and throw
        // instead of reading further messages.
        this.lastReceiverHelper.Disconnecting = true;
        this.lastReceiverHelper = null;
        connected = false;

        // With a grace time, the input closes now and onClose, which ends the Sender, runs after
        // the delay, so queued output can still be written.
        if (timeForRemainingMessagesInSeconds > 0) {
            closeReceiverOnly();
            _taskPendingSenderDisconnect = VTask.delay(timeForRemainingMessagesInSeconds);
            _taskPendingSenderDisconnect.await(() -> {
                this._taskPendingSenderDisconnect = null;
                this.onClose();
            });
        } else {
            onClose();
        }

        // ex is null for a requested disconnect and holds the failure otherwise.
        _eventOnDisconnected.fire(ex);
    }

    protected abstract void closeReceiverOnly();

    /**
     * Cuts a pending grace period short by cancelling the delay and closing at once.
     */
    public void ensureFullyDisconnected() {
        if (this._taskPendingSenderDisconnect != null) {
            this._taskPendingSenderDisconnect.cancel();
            this._taskPendingSenderDisconnect = null;
            onClose();
        }
    }

    @Override
    public void disconnect(double timeForRemainingMessagesInSeconds) {
        // Unlike internalDisconnect, a repeated explicit disconnect throws instead of returning
        // quietly.
        if (!connected) throw new IllegalStateException("not connected");
        internalDisconnect(null, timeForRemainingMessagesInSeconds);
    }
}
