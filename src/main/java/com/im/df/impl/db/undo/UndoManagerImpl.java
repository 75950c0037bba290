/*
 * Keeps bounded undo and redo stacks of lock-guarded edits and notifies ChangeListeners when their
 * state may have changed. Recording an accepted edit discards the redo stack. A plain edit joins
 * the open complex edit registered for its lockable, or otherwise goes on the undo stack.
 * startComplexUndo and stopComplexUndo open, nest and close those complex edits per lockable,
 * while undo and redo move edits between the two stacks. An edit can be undone or redone only
 * while the lockable of the stack's top edit is unlocked.
 */
package com.im.df.impl.db.undo;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUndoRedoException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.swing.event.ChangeListener;

import org.openide.util.ChangeSupport;

public class UndoManagerImpl<T extends AbstractUndoableEdit> implements DFUndoManager<T> {

    /**
     * Applies to the undo stack only; edits dropped beyond it are not destroyed.
     */
    private static final int MAX_QUEUE_LENGTH = 50;
    /**
     * Complex edits holding more children than this are not recorded.
     */
    private static final int MAX_EDIT_SIZE = 1000;

    private final ChangeSupport cs;
    /**
     * Holds at most one open complex edit per lockable, and plain edits for that lockable are
     * routed into it.
     */
    private final Map<DFLockable, ComplexUndoableEdit> openedComplexEdits;
    private final StackWrapper undoStack = new StackWrapper(true);
    private final StackWrapper redoStack = new StackWrapper(false);

    public UndoManagerImpl() {
        openedComplexEdits = new HashMap<DFLockable, ComplexUndoableEdit>();
        cs = new ChangeSupport(this);
    }

    @Override
    public void addUndoableEdit(T edit) {
        if(edit instanceof ComplexUndoableEdit) {
            ComplexUndoableEdit cEdit = (ComplexUndoableEdit) edit;
            // A complex edit created by startComplexUndo has a row count of 0, so this check only
            // rejects complex edits that already hold children when passed in.
            if(cEdit.getRowCount() > MAX_EDIT_SIZE) {
                return; // too large to be undoable
            } else {
                discardAllEditsImpl(false, false);
                // Stops any complex edit already registered for the same lockable before the new
                // one replaces it in the map; the old edit is closed only if its nesting counter
                // was at zero.
                stopComplexUndo(edit.getLockable());
                openedComplexEdits.put(edit.getLockable(), (ComplexUndoableEdit) edit);
                undoStack.push(edit);
            }
        } else {
            discardAllEditsImpl(false, false);
            ComplexUndoableEdit owner = openedComplexEdits.get(edit.getLockable());
            if(owner != null) {
                // there is complex edit for this lockable, edit belongs to this complex edit
                owner.addEdit(edit);
            } else {
                // no complex edit for this lockable
                undoStack.push(edit);
            }
        }
        fireChangeEvent();
    }

    @Override
    public void startComplexUndo(String presentationName, DFLockable lockable, DFLock lock) {
        lockable.checkLock(lock);
        ComplexUndoableEdit cue = openedComplexEdits.get(lockable);
        if(cue == null) {
            ComplexUndoableEdit edit = new ComplexUndoableEdit(presentationName, lockable);
            addUndoableEdit((T) edit);
        } else {
            // A repeated start on the same lockable only deepens nesting, so one extra
            // stopComplexUndo is needed before the edit closes.
            cue.incNumberToStop();
        }
    }

    @Override
    public void stopComplexUndo(DFLockable lockable) {
        ComplexUndoableEdit edit = openedComplexEdits.get(lockable);
        // Closing and deregistering happen only when the counter was at zero; otherwise the call
        // just unwinds one level.
        if(edit != null && edit.decNumberToStop()) {
            edit.close();
            openedComplexEdits.remove(lockable);
        }
    }

    public boolean canUndo() {
        return undoStack.canPerformAction();
    }

    public boolean canRedo() {
        return redoStack.canPerformAction();
    }

    public void undo(DFEnvironmentRO env) throws DFUndoRedoException {
        if(!canUndo()) {
            return;
        }
        T edit = undoStack.pop();
        if(edit instanceof ComplexUndoableEdit) {
            ComplexUndoableEdit complexEdit = (ComplexUndoableEdit) edit;
            // Unwinds the complex edit registered for this lockable; once it closes, later edits
            // for that lockable go onto the stack rather than into it.
            stopComplexUndo(complexEdit.getLockable());
        }
        try {
            edit.undo(env);
            redoStack.push(edit);
        } catch(DFUndoRedoException exc) {
            // On failure the popped edit is pushed nowhere and the redo stack is discarded, while
            // the undo stack keeps its remaining edits.
            discardAllEditsImpl(false, false);
            throw exc;
        } finally {
            fireChangeEvent();
        }
    }

    public void redo(DFEnvironmentRO env) throws DFUndoRedoException {
        if(!canRedo()) {
            return;
        }
        T edit = redoStack.pop();
        try {
            edit.redo(env);
            undoStack.push(edit);
        } catch(DFUndoRedoException exc) {
            discardAllEditsImpl(false, false);
            throw exc;
        } finally {
            fireChangeEvent();
        }
    }

    public void discardAllEdits() {
        discardAllEditsImpl(true, true);
    }

    private void discardAllEditsImpl(boolean undo, boolean fireEvent) {
        boolean changed = false;
        if(undo) {
            changed = undoStack.destroyAll();
            openedComplexEdits.clear();
        }
        // The destroyAll call comes first so it runs even when changed is already true.
        changed = redoStack.destroyAll() || changed;
        if(changed && fireEvent) {
            fireChangeEvent();
        }
    }

    public String getRedoPresentationName() {
        return redoStack.getPresentationName();
    }

    public String getUndoPresentationName() {
        return undoStack.getPresentationName();
    }

    public void addChangeListener(ChangeListener listener) {
        cs.addChangeListener(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        cs.removeChangeListener(listener);
    }

    private void fireChangeEvent() {
        cs.fireChange();
    }

    protected Stack<T> getUndoStack() {
        return undoStack.stack;
    }

    protected Stack<T> getRedoStack() {
        return redoStack.stack;
    }

    /**
     * Keeps this listener attached only to the lockable of the current top edit, moving it on
     * every push and pop.
     */
    private final class StackWrapper implements PropertyChangeListener {

        private final Stack<T> stack;
        private final boolean useLimits;

        private StackWrapper(boolean useLimits) {
            this.stack = new Stack<T>();
            this.useLimits = useLimits;
        }

        private void push(T edit) {
            removeListenerFromPeek();
            stack.push(edit);
            addListenerToPeek();
            if(useLimits) {
                // Removes from the bottom, so pushing a 51st edit drops index 0, the oldest.
                while(stack.size() > MAX_QUEUE_LENGTH) {
                    stack.remove(0);
                }
            }
        }

        private T pop() {
            removeListenerFromPeek();
            T edit = stack.pop();
            addListenerToPeek();
            return edit;
        }

        private boolean destroyAll() {
            boolean changed = false;
            if(!stack.isEmpty()) {
                // Detaches from the top lockable before emptying, since no edit will remain to
                // detach from later.
                removeListenerFromPeek();
                while(!stack.isEmpty()) {
                    stack.pop().destroy();
                }
                changed = true;
            }
            return changed;
        }

        private String getPresentationName() {
            return stack.isEmpty() ? "" : stack.peek().getPresentationName();
        }

        private boolean canPerformAction() {
            if(!stack.isEmpty()) {
                // An empty stack or a locked top lockable disables the action.
                return !stack.peek().getLockable().isLocked();
            }
            return false;
        }

        private void removeListenerFromPeek() {
            if(!stack.isEmpty()) {
                stack.peek().getLockable().removePropertyChangeListener(this);
            }
        }

        private void addListenerToPeek() {
            if(!stack.isEmpty()) {
                stack.peek().getLockable().addPropertyChangeListener(this);
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            fireChangeEvent();
        }

    }

}
