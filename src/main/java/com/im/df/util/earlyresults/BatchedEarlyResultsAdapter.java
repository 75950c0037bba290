package com.im.df.util.earlyresults;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.im.df.api.dml.EarlyResultsConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.jcip.annotations.GuardedBy;

/**
 * Adapter accepting new results without blocking them.
 *
 * Once new objects appear they are stored in a buffer. Every timeout value
 * the buffer is checked for new objects. If any new objects since the last
 * check is found the batch consumer is notified about them.
 *
 */
final class BatchedEarlyResultsAdapter implements EarlyResultsConsumer {

    @GuardedBy("buffer")
    private final List<Comparable<?>> buffer = new ArrayList<Comparable<?>>();

    @GuardedBy("buffer")
    private int lastResultsSize;

    private final Timer timer;

    private final long timeout;

    private final IdsListener batchConsumer;

    public BatchedEarlyResultsAdapter(final long timeout, final IdsListener batchConsumer) {
        this.timer = new Timer(BatchedEarlyResultsAdapter.class.getSimpleName() + "-Timer");
        this.timeout = timeout;
        this.batchConsumer = Preconditions.checkNotNull(batchConsumer, "batchConsumer");
    }

    @Override
    public void addNewResult(final Comparable<?> id) {
        synchronized (buffer) {
            buffer.add(id);
        }
    }

    public void init() {
        // Fires first after one timeout and then every timeout at a fixed rate on the timer's own
        // thread, so idsFound is called off the caller's thread.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                synchronized (buffer) {
                    flush();
                }
            }
        }, timeout, timeout);
    }

    public void close() {
        // Cancelling under the buffer lock and then flushing delivers any ids added since the last
        // tick; a timer tick already running finishes before this flush because both hold the same
        // lock.
        synchronized (buffer) {
            timer.cancel();
            flush();
        }
    }

    /**
     * Each notification carries an immutable copy of the whole buffer, not just the new ids; it is
     * sent only when the buffer has grown since the last notification, so idle ticks send nothing.
     */
    private void flush() {
        synchronized (buffer) {
            if (buffer.size() > lastResultsSize) {
                lastResultsSize = buffer.size();
                batchConsumer.idsFound(ImmutableList.copyOf(buffer));
            }
        }
    }

}
