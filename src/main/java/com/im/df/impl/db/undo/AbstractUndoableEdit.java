/*
 * Base for undoable edits that run under a lock. Both undo and redo go through undoRedo, which
 * obtains a lock from the edit's lockable under a localized task name. It then builds a read-write
 * environment from the read-only one with that lock, calls the subclass's undoImpl or redoImpl,
 * and releases the lock in a finally block. Any exception, including runtime ones, reaches callers
 * wrapped in DFUndoRedoException.
 */
package com.im.df.impl.db.undo;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.support.DFUndoRedoException;
import com.im.df.api.support.DFUndoableEdit;

import org.openide.util.NbBundle;

public abstract class AbstractUndoableEdit implements DFUndoableEdit {

    private final String presentationName;
    private DFLockable lockable;

    public AbstractUndoableEdit(String presentationName, DFLockable lockable) {
        this.presentationName = presentationName;
        this.lockable = lockable;
    }

    public void undo(DFEnvironmentRO env) throws DFUndoRedoException {
        try {
            undoRedo(true, env);
        } catch(Exception exc) {
            throw new DFUndoRedoException(exc);
        }
    }

    public void redo(DFEnvironmentRO env) throws DFUndoRedoException {
        try {
            undoRedo(false, env);
        } catch(Exception exc) {
            throw new DFUndoRedoException(exc);
        }
    }

    private void undoRedo(boolean undo, DFEnvironmentRO env) {
        // Starts as null so the finally block skips release when obtainLock itself throws.
        DFLock lock = null;
        try {
            lock = getLockable().obtainLock(getTaskName(undo));
            DFEnvironmentRW envRW = EnvUtils.createRWFromRO(env, lock);
            if(undo) {
                undoImpl(envRW);
            } else {
                redoImpl(envRW);
            }
        } finally {
            if(lock != null) {
                lock.release();
            }
        }
    }

    private String getTaskName(boolean undo) {
        // The presentation name is passed as the message argument of whichever bundle key is
        // chosen here.
        String key = undo ? "MSG_RollingBack" : "MSG_DoingAgain";
        return NbBundle.getMessage(AbstractUndoableEdit.class, key, presentationName);
    }

    public abstract void undoImpl(DFEnvironmentRW env) throws DFUndoRedoException;

    public abstract void redoImpl(DFEnvironmentRW env) throws DFUndoRedoException;

    public DFLockable getLockable() {
        return lockable;
    }

    /**
     * Drops the lockable reference, so getLockable returns null afterwards.
     */
    public void destroy() {
        lockable = null;
    }

    public String getPresentationName() {
        return presentationName;
    }
   
}
