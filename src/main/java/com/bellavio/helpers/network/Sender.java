/*
 * Writes queued byte arrays to an output stream on its own thread, which SubProcess starts.
 * Callers append to a list under sendLock. The thread swaps that list with its private buffer,
 * merges the batch into one write, flushes, and updates the byte and packet counters. While
 * bufferMessages is set, queued data waits until a flush releases a counted number of entries. A
 * write failure passes end and onDisconnect to post.
 */
package com.bellavio.helpers.network;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.SubProcess;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class Sender extends SubProcess {
    private final Object sendLock = new Object();
    private final AtomicLong bytesSent = new AtomicLong();
    private final AtomicLong packetsSent = new AtomicLong();
    /**
     * send fills this list and the thread swaps it wholesale with its own buffer, so the list
     * object changes over time. Only access it under sendLock.
     */
    private List<byte[]> sendList = new ArrayList<>();
    private boolean active = true;
    private boolean bufferMessages = false;
    /**
     * Number of entries released by the last flush while buffering. The thread takes exactly that
     * many entries from the front of the list.
     */
    private int sendRemaining;
    /**
     * Bytes queued but not yet confirmed written. send adds to it, and the thread subtracts the
     * last batch only when it next takes the lock, so the value includes the batch being written.
     */
    private int bufferSize;

    public Sender(String threadName, OutputStream stream, Consumer<Exception> onDisconnect) {
        this.start(threadName, () -> {
            long _bytesSent = 0, _packetsSent = 0;
            try {
                List<byte[]> myBuffer = new ArrayList<>();
                int bytesWritten = 0;

                // noinspection InfiniteLoopStatement
                for (;;) {
                    synchronized (sendLock) {
                        // Subtracted here, after the write has finished, so getBufferSize counts
                        // data that is still in flight.
                        bufferSize -= bytesWritten;
                        bytesWritten = 0;

                        for (;;) {
                            if (!active) return;

                            if (bufferMessages) {
                                if (sendRemaining > 0) {
                                    // When every queued entry was released, swapping the lists
                                    // avoids copying them.
                                    if (sendList.size() == sendRemaining) {
                                        List<byte[]> temp = myBuffer;
                                        myBuffer = sendList;
                                        sendList = temp;
                                    } else {
                                        // For example, a flush with 3 entries queued sets
                                        // sendRemaining to 3. If 2 more arrive before the thread
                                        // wakes, the first 3 move to myBuffer and the other 2 wait
                                        // for a later flush.
                                        List<byte[]> sub = sendList.subList(0, sendRemaining);
                                        myBuffer.addAll(sub);
                                        sub.clear();
                                    }
                                    sendRemaining = 0;
                                    break;
                                }
                            } else if (!sendList.isEmpty()) {
                                List<byte[]> temp = myBuffer;
                                myBuffer = sendList;
                                sendList = temp;
                                break;
                            }
                            // The wait releases the lock. send, the flushes and onEnd all call
                            // notifyAll to wake it.
                            sendLock.wait();
                        }
                    }

                    // A single message is written as is. Several are concatenated so the batch
                    // costs one write and one flush, and counts as one packet.
                    byte[] buffer = (myBuffer.size() == 1) ? myBuffer.get(0) : Misc.mergeBytes(myBuffer);
                    myBuffer.clear();
                    bytesWritten = buffer.length;

                    stream.write(buffer);
                    stream.flush();

                    _bytesSent += bytesWritten;
                    _packetsSent++;

                    this.bytesSent.set(_bytesSent);
                    this.packetsSent.set(_packetsSent);
                }
            } catch (Exception ex) {
                // end and onDisconnect are handed to post rather than run directly on this failing
                // thread.
                post(() -> {
                    end();
                    if (onDisconnect != null) onDisconnect.accept(ex);
                });
            }
        });
    }

    @Override
    public void end() {
        // Guards against a second end, since a failure and the connection's onClose can both reach
        // this method.
        if (isRunning()) super.end();
    }

    public void send(byte[] data) {
        // Throws once onEnd has run. Empty arrays would still be queued here, but StreamConnection
        // filters them out first.
        if (!active) throw new IllegalStateException("already closed");
        synchronized (sendLock) {
            bufferSize += data.length;
            sendList.add(data);
            // While buffering, new data does not wake the thread; only a flush does.
            if (!bufferMessages) sendLock.notifyAll();
        }
    }

    public void setBufferMessages(boolean value) {
        // Either change of mode releases everything already queued. Turning buffering off also
        // lets later sends go out immediately.
        if (bufferMessages != value) synchronized (sendLock) {
            bufferMessages = value;
            this.flushBufferedMessages();
        }
    }

    public void flushMessages() {
        synchronized (sendLock) {
            this.flushBufferedMessages();
        }
    }

    /**
     * Callers must hold sendLock.
     */
    private void flushBufferedMessages() {
        sendRemaining = sendList.size();
        if (sendRemaining > 0) sendLock.notifyAll();
    }

    public boolean isBufferingMessages() {
        return bufferMessages;
    }

    public int getBufferSize() {
        synchronized (sendLock) {
            return bufferSize;
        }
    }

    @Override
    protected void onEnd() {
        super.onEnd();
        // Only the first call deactivates the sender. Queued data is dropped unsent, and notifyAll
        // wakes the thread so it returns.
        if (!active) return;
        synchronized (sendLock) {
            active = false;
            sendList.clear();
            sendLock.notifyAll();
        }
    }

    public long getBytesSent() {
        return bytesSent.get();
    }

    public long getPacketsSent() {
        return packetsSent.get();
    }
}
