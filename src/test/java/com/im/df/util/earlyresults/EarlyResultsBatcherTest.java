/*
 * Checks that EarlyResultsBatcher.runQuery returns the query's own result, and meanwhile hands the
 * listener growing, ordered snapshots of the ids the query has reported so far, delivered at the
 * given interval.
 */
package com.im.df.util.earlyresults;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class EarlyResultsBatcherTest {

    @Test
    void handsFoundIdsToTheListenerInBatchesInOrder() {
        List<List<? extends Comparable<?>>> batches = new ArrayList<>();
        // The query reports ids 1 to 3 and pauses 300 ms after the second. With a 50 ms interval,
        // a batch holding just 1 and 2 reaches the listener during the pause.
        List<? extends Integer> result = EarlyResultsBatcher.runQuery(consumer -> {
            List<Integer> ids = new ArrayList<>();
            for (int i = 1; i <= 3; i++) {
                consumer.addNewResult(i);
                ids.add(i);
                if (i == 2) {
                    sleep(300);
                }
            }
            return ids;
        }, batches::add, 50);

        assertEquals(List.of(1, 2, 3), result);
        // Timing may add more batches, so only a lower bound is checked. The last batch must hold
        // all three ids, which shows that batches are cumulative.
        assertTrue(batches.size() >= 2, "batches: " + batches);
        assertEquals(List.of(1, 2), batches.get(0));
        assertEquals(List.of(1, 2, 3), batches.get(batches.size() - 1));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked because the query lambda cannot throw InterruptedException.
            throw new IllegalStateException(e);
        }
    }
}
