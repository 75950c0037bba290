package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import javax.swing.event.ChangeListener;

/**
 * Keeps the edits that can be undone and redone.
 */
public interface DFUndoManager<T extends DFUndoableEdit> {

    /**
     * Adds an edit; while a complex undo of its lockable runs, the edit joins that collected edit.
     */
    void addUndoableEdit(T edit);

    /**
     * Starts collecting the following edits of the lockable into one edit, until
     * {@link #stopComplexUndo(DFLockable)}.
     */
    void startComplexUndo(String presentationName, DFLockable lockable, DFLock lock);

    /**
     * Takes the same lockable that was passed to startComplexUndo.
     */
    void stopComplexUndo(DFLockable lockable);

    boolean canUndo();

    boolean canRedo();

    void undo(DFEnvironmentRO env) throws DFUndoRedoException;

    void redo(DFEnvironmentRO env) throws DFUndoRedoException;

    void discardAllEdits();

    String getUndoPresentationName();

    String getRedoPresentationName();

    /**
     * Listeners hear when the undo or redo state may have changed.
     */
    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);
}
