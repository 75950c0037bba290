package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLockable;

/**
 * An edit that can be undone and redone.
 */
public interface DFUndoableEdit {

    void undo(DFEnvironmentRO env) throws DFUndoRedoException;

    void redo(DFEnvironmentRO env) throws DFUndoRedoException;

    String getPresentationName();

    /**
     * The lockable the edit belongs to; complex undos collect edits by it.
     */
    DFLockable getLockable();

    void destroy();
}
