/*
 * Groups child edits so that one undo or redo replays them all. undoImpl walks a reversed copy of
 * the list, redoImpl walks it in insertion order, and both report determinate progress with one
 * step per child. Each child runs through its undoImpl or redoImpl directly with the parent's
 * read-write environment, so it works under the single lock the parent took in undoRedo. Children
 * can be added only while the edit is open, and numberToStop tracks nested starts for the undo
 * manager.
 */
package com.im.df.impl.db.undo;

import com.google.common.base.Preconditions;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLockable;
import com.im.df.api.support.DFUndoRedoException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openide.util.NbBundle;

public class ComplexUndoableEdit extends AbstractUndoableEdit {

    /**
     * Counts addEdit calls; destroy clears the list but does not reset this count.
     */
    private int rowCount;
    private volatile boolean opened;
    private final List<AbstractUndoableEdit> edits;
    private int numberToStop;
    
    public ComplexUndoableEdit(String presentationName, DFLockable lockable) {
        super(presentationName, lockable);
        edits = new ArrayList<AbstractUndoableEdit>();
        opened = true;
        rowCount = 0;
    }

    public int getRowCount() {
        return rowCount;
    }

    @Override
    public void undoImpl(DFEnvironmentRW env) throws DFUndoRedoException {
        // Reverses a copy so the stored order stays the one redo needs.
        List<AbstractUndoableEdit> reverseEdits = new ArrayList<AbstractUndoableEdit>(edits);
        Collections.reverse(reverseEdits);
        performUndoRedo(true, reverseEdits, env);
    }

    @Override
    public void redoImpl(DFEnvironmentRW env) throws DFUndoRedoException {
        performUndoRedo(false, edits, env);
    }

    private void performUndoRedo(boolean undo, List<AbstractUndoableEdit> taskList, DFEnvironmentRW env) throws DFUndoRedoException {
        int size = taskList.size();
        DFFeedback feedback = env.getFeedback();
        feedback.switchToDeterminate(size);
        int counter = 0;
        for(AbstractUndoableEdit task : taskList) {
            if(undo) {
                task.undoImpl(env);
            } else {
                task.redoImpl(env);
            } 
            counter++;
            String msg = NbBundle.getMessage(ComplexUndoableEdit.class, "MSG_ComplexUndoProgress", counter, size);
            feedback.addMessage(DFFeedback.Type.PROGRESS_MESSAGE, msg, null);
            feedback.progress(counter);
        }
    }

    public void addEdit(AbstractUndoableEdit edit) {
        Preconditions.checkNotNull(edit, "edit cannot be null");
        Preconditions.checkState(this.opened, "complex edit not opened");
        // Nested complex edits are rejected, keeping the grouping one level deep.
        Preconditions.checkArgument(!(edit instanceof ComplexUndoableEdit), "edit cannot be instance of ComplexUndoableEdit");
        edits.add(edit);
        rowCount++;
    }

    public void close() {
        opened = false;
    }

    void incNumberToStop() {
        numberToStop++;
    }

    /**
     * The post-decrement compares the old value. After one incNumberToStop the counter is 1, so
     * the first call returns false and leaves 0, and the second call returns true and leaves -1.
     */
    boolean decNumberToStop() {
        return numberToStop-- == 0;
    }

    @Override
    public void destroy() {
        opened = false;
        for(AbstractUndoableEdit edit : edits) {
            edit.destroy();
        }
        edits.clear();
        super.destroy();
    }

}
