/*
 * Locks arbitrary sets of comparable keys for an owner, keeping one ReentrantLock per key only
 * while some caller has registered for it. lockAll sorts and de-duplicates the keys, registers
 * interest in each under a shared monitor, then acquires the locks in sorted order. unlockAll
 * releases them and drops a key's lock once its count reaches zero. Because every thread acquires
 * in the same natural order, overlapping key sets taken through this object do not wait on each
 * other in a cycle. The thread that locked keys must unlock them, since ReentrantLock.unlock by a
 * non-holder throws IllegalMonitorStateException.
 */
package com.im.df.impl.db;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MultiObjectLock {

    private static final Logger LOG = Logger.getLogger(MultiObjectLock.class.getName());
    private final Object synchLock = new Object();
    /**
     * Counts every registration per key, held or still waiting; the lock object is kept while the
     * count is above zero, so all threads contending for a key share one lock.
     */
    private final Map<Comparable<?>, Lock> locks = Maps.newHashMap();

    private final Map<Comparable<?>, Integer> lockCounts = Maps.newHashMap();
    private final Object owner;

    public MultiObjectLock(Object owner) {
        this.owner = owner;
    }

    @SuppressWarnings("unchecked")
    public void lockAll(Comparable<?>... objects) {
        lockAll(Lists.newArrayList(objects));
    }

    public void lockAll(Collection<? extends Comparable<?>> objects) {
        // TreeSet gives natural ordering and removes duplicates; keys must be mutually comparable,
        // and a key listed twice is registered and locked once.
        final Set<Comparable<?>> objectsToLock = Sets.newTreeSet(objects);
        final Map<Comparable<?>, Lock> toLock = Maps.newHashMap();
        // Counts are raised before blocking, so an unlock running meanwhile cannot remove the lock
        // this thread is about to wait on.
        synchronized (synchLock) {
            for (Comparable<?> o : objectsToLock) {
                Lock l = locks.get(o);
                if (l == null) {
                    l = new ReentrantLock();
                    locks.put(o, l);
                    lockCounts.put(o, 1);
                } else {
                    lockCounts.put(o, lockCounts.get(o) + 1);
                }
                toLock.put(o, l);
            }
        }
        final boolean isFineLoggable = LOG.isLoggable(Level.FINE);
        if (isFineLoggable) {
            LOG.log(Level.FINE, MessageFormat.format("{0} is waiting to lock objects {1} for {2}", 
                    Thread.currentThread(), objectsToLock, owner.toString()));
        }

        
        // Blocking happens outside synchLock, so other threads can still register and release
        // while this one waits.
        for (Comparable<?> o : objectsToLock) {
            Lock lock = toLock.get(o);
            lock.lock();
            if (isFineLoggable) {
                LOG.log(Level.FINE, MessageFormat.format("{0} was locked object {1} for {2}",
                        Thread.currentThread(), o, owner.toString()));
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void unlockAll(Comparable<?>... objects) {
        unlockAll(Lists.newArrayList(objects));
    }

    public void unlockAll(Collection<? extends Comparable<?>> objects) {
        final Set<Comparable<?>> objectsToUnlock = Sets.newTreeSet(objects);
        if (objectsToUnlock.isEmpty()) {
            return;
        }
        final Map<Comparable<?>, Lock> toUnlock = Maps.newHashMap();
        synchronized (synchLock) {
            for (Comparable<?> o : objectsToUnlock) {
                toUnlock.put(o, locks.get(o));
            }
        }
        final boolean isFineLoggable = LOG.isLoggable(Level.FINE);
        if (isFineLoggable) {
            LOG.log(Level.FINE, MessageFormat.format("{0} will unlock objects {1} for {2}", 
                    Thread.currentThread(), objectsToUnlock, owner.toString()));
        }

        
         for (Comparable<?> o : objectsToUnlock) {
             Lock lock = toUnlock.get(o);
             lock.unlock();
             if (isFineLoggable) {
                LOG.log(Level.FINE, 
                        MessageFormat.format("{0} was unlocked object {1} for {2}", Thread.currentThread(), o, owner.toString()));
             }
         }

         synchronized (synchLock) {
             for (Comparable<?> o : objectsToUnlock) {
                // Decrement after the release; e.g. one holder and one waiter give a count of 2,
                // which drops to 1 and keeps the lock for the waiter.
                final Integer count = lockCounts.get(o) - 1;
                if (count == 0) {
                    locks.remove(o);
                    lockCounts.remove(o);
                } else {
                    lockCounts.put(o, count);
                }
             }
         }
    }
}
