/*
 * Drives UndoManagerImpl with edits that each add a string to a shared list, so every undo and
 * redo can be checked on the list contents. The edits and the manager's lock checks share one
 * lockable. The tests show that a lock held elsewhere blocks undo, that undo and redo leave the
 * lockable unlocked, and that edits added between starting and stopping a complex undo are undone
 * and redone as one step.
 */
package com.im.df.impl.db.undo;

import static org.junit.jupiter.api.Assertions.*;

import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.df.api.support.DFUndoRedoException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class UndoManagerImplTest {

    /**
     * One lockable shared by every edit; canUndo turns false while someone else holds its lock.
     */
    private final DFLockable lockable = DBLockingUtilities.createLockableSupport("rows");
    /**
     * JUnit makes a new test instance for each test, so each test starts with an empty list.
     */
    private final List<String> rows = new ArrayList<>();

    /** Adds a row; undo removes it again. */
    private class AddRow extends AbstractUndoableEdit {
        private final String row;

        /**
         * The constructor already adds the row, so the manager only records the edit, and redo
         * adds the row again after an undo.
         */
        AddRow(String row) {
            super("add " + row, lockable);
            this.row = row;
            rows.add(row);
        }

        @Override
        public void undoImpl(DFEnvironmentRW env) {
            // Undo expects a lock of the shared lockable in its environment, even though the tests
            // pass DEV_NULL to the manager.
            lockable.checkLock(env.getLock());
            rows.remove(row);
        }

        @Override
        public void redoImpl(DFEnvironmentRW env) {
            rows.add(row);
        }
    }

    @Test
    void undoesAndRedoesEdits() {
        UndoManagerImpl<AbstractUndoableEdit> manager = new UndoManagerImpl<>();
        manager.addUndoableEdit(new AddRow("a"));
        manager.addUndoableEdit(new AddRow("b"));
        // The edit added last is the one undo takes back first.
        assertEquals("add b", manager.getUndoPresentationName());

        manager.undo(DFEnvironmentRO.DEV_NULL);
        assertEquals(List.of("a"), rows);
        assertTrue(manager.canRedo());
        manager.redo(DFEnvironmentRO.DEV_NULL);
        assertEquals(List.of("a", "b"), rows);
        // Neither undo nor redo leaves a lock held.
        assertFalse(lockable.isLocked());
    }

    @Test
    void complexEditUndoesItsEditsAtOnce() {
        UndoManagerImpl<AbstractUndoableEdit> manager = new UndoManagerImpl<>();
        DFLock lock = lockable.obtainLock("import");
        // Edits added between start and stop are grouped under the name import.
        manager.startComplexUndo("import", lockable, lock);
        manager.addUndoableEdit(new AddRow("a"));
        manager.addUndoableEdit(new AddRow("b"));
        manager.stopComplexUndo(lockable);
        // The lock is released before c is added, so c is an edit of its own.
        lock.release();
        manager.addUndoableEdit(new AddRow("c"));

        // The first undo removes only c, and the next undo is named import.
        manager.undo(DFEnvironmentRO.DEV_NULL);
        assertEquals("import", manager.getUndoPresentationName());
        // One undo removes both a and b, and one redo brings both back.
        manager.undo(DFEnvironmentRO.DEV_NULL);
        assertEquals(List.of(), rows);
        manager.redo(DFEnvironmentRO.DEV_NULL);
        assertEquals(List.of("a", "b"), rows);
    }

    @Test
    void refusesUndoWhenNothingIsLeftOrTheItemIsLocked() {
        UndoManagerImpl<AbstractUndoableEdit> manager = new UndoManagerImpl<>();
        assertFalse(manager.canUndo());
        // With nothing to undo, undo returns without an exception and the name is empty.
        manager.undo(DFEnvironmentRO.DEV_NULL);
        assertEquals("", manager.getUndoPresentationName());

        manager.addUndoableEdit(new AddRow("a"));
        // A lock held by someone else on the shared lockable keeps canUndo false until it is
        // released.
        DFLock other = lockable.obtainLock("someone else");
        assertFalse(manager.canUndo());
        other.release();
        assertTrue(manager.canUndo());
    }

    @Test
    void failedUndoDiscardsRedoAndReportsTheCause() {
        UndoManagerImpl<AbstractUndoableEdit> manager = new UndoManagerImpl<>();
        manager.addUndoableEdit(new AbstractUndoableEdit("broken", lockable) {
            @Override
            public void undoImpl(DFEnvironmentRW env) {
                throw new IllegalStateException("row is gone");
            }

            @Override
            public void redoImpl(DFEnvironmentRW env) {
            }
        });
        // The failure comes wrapped in DFUndoRedoException with the original as its cause;
        // afterwards nothing can be redone and the lockable is unlocked.
        DFUndoRedoException e = assertThrows(DFUndoRedoException.class,
                () -> manager.undo(DFEnvironmentRO.DEV_NULL));
        assertEquals("row is gone", e.getCause().getMessage());
        assertFalse(manager.canRedo());
        assertFalse(lockable.isLocked());
    }
}
