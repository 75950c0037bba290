/*
 * Checks that UIBackgroundRunnerRW locks its lockable for phase 1, which runs off the test thread,
 * and releases the lock afterwards, even when phase 1 throws. Phase 1 does not run while another
 * owner holds the lock. Because the work is asynchronous, the tests wait up to ten seconds on
 * latches counted down by a lock-release listener or by a later marker runner.
 */
package com.im.commons.progress;

import static org.junit.jupiter.api.Assertions.*;

import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class UIBackgroundRunnerRWTest {

    /**
     * JUnit creates a new test instance for every test, so each test has its own unlocked
     * lockable.
     */
    private final DFLockable lockable = DBLockingUtilities.createLockableSupport("result set");

    @Test
    void phase1RunsUnderTheLockWhichIsReleasedAfterwards() throws Exception {
        CountDownLatch released = new CountDownLatch(1);
        lockable.addPropertyChangeListener(evt -> {
            // A property change whose new value is FALSE marks the release of the lock.
            if (Boolean.FALSE.equals(evt.getNewValue())) {
                released.countDown();
            }
        });
        // Single-element arrays let the anonymous runner hand its results back to the test thread.
        boolean[] lockedDuringPhase1 = new boolean[1];
        String[] reason = new String[1];
        new UIBackgroundRunnerRW(lockable, "Updating sort", true) {
            @Override
            public void phase1InRequestProcessor() {
                DFEnvironmentRW env = getEnvironment();
                lockable.checkLock(env.getLock());
                lockedDuringPhase1[0] = lockable.isLocked();
                // The lock reason is the description passed to the runner's constructor.
                reason[0] = env.getLock().getReason();
            }
        }.start();

        // The test awaits the release event because phase 1 and the release happen off the test
        // thread.
        assertTrue(released.await(10, TimeUnit.SECONDS));
        assertTrue(lockedDuringPhase1[0]);
        assertEquals("Updating sort", reason[0]);
        assertFalse(lockable.isLocked());
    }

    @Test
    void lockIsReleasedWhenPhase1Fails() throws Exception {
        CountDownLatch released = new CountDownLatch(1);
        lockable.addPropertyChangeListener(evt -> {
            if (Boolean.FALSE.equals(evt.getNewValue())) {
                released.countDown();
            }
        });
        new UIBackgroundRunnerRW(lockable, "Deleting item", false) {
            @Override
            public void phase1InRequestProcessor() {
                throw new IllegalStateException("expected by the test");
            }
        }.start();

        // The release still happens although phase 1 threw.
        assertTrue(released.await(10, TimeUnit.SECONDS));
        assertFalse(lockable.isLocked());
    }

    @Test
    void phase1DoesNotRunWhileTheLockableIsLockedByOthers() throws Exception {
        // Another owner locks the lockable before the runner starts.
        DFLock other = lockable.obtainLock("other task");
        boolean[] ran = new boolean[1];
        CountDownLatch done = new CountDownLatch(1);
        new UIBackgroundRunnerRW(lockable, "Updating sort", true) {
            @Override
            public void phase1InRequestProcessor() {
                ran[0] = true;
            }
        }.start();
        // a second runner on the same background queue marks when the first one has been handled
        new UIBackgroundRunnerRW(DBLockingUtilities.createLockableSupport("other"), "marker", false) {
            @Override
            public void phase1InRequestProcessor() {
                done.countDown();
            }
        }.start();

        // By the time the marker has run, the first runner has been handled, yet its phase 1 never
        // ran and the other lock stayed valid.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertFalse(ran[0]);
        assertTrue(other.isValid());
        // Releasing the lock leaves the lockable free.
        other.release();
    }
}
