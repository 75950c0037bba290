package com.im.df.impl.db.sprovider;

import com.im.df.api.DFSchemaProvider;

import org.openide.util.NbBundle;

/**
 * Mutable step result; canContinue defaults to true until it is changed with setCanContinue.
 */
class StepInfoImpl implements DFSchemaProvider.StepInfo {
    
    private String message;
    
    private boolean success;
    
    private Exception exc;
    
    private boolean canContinue = true;
    
    
    /**
     * A null message with an exception is replaced by the exception's toString. With a null
     * exception the message stays null.
     */
    public StepInfoImpl(final String message, final boolean success) {
        this(message, success, null);
    }
    
    public StepInfoImpl(final String message, final Exception exc) {
        this(message, false, exc);
    }
    
    private StepInfoImpl(final String message, final boolean success, final Exception exc) {
        this.message = message;
        this.success = success;
        this.exc = exc;
        if(message == null && exc != null) {
            this.message = exc.toString();
        }
    }
    
    @Override
    public boolean canContinue() {
        return canContinue;
    }
    
    public void setCanContinue(boolean canContinue) {
        this.canContinue = canContinue;
    }
    
    /**
     * @return
     * Returns information about the result of the operation that progresses the schema
     * from the old state to the new state. If the operation that would initiate the
     * state progression is still in progress, then the returned string may be 
     * <code>null</code>.
     */
    @Override
    public String getMessage() {
        return message;
    }
    
    /**
     * @return
     * Returns whether the operation that completes the current phase was successful.
     */
    @Override
    public boolean isSuccessful() {
        return success;
    }
    
    @Override
    public Exception getException() {
        return exc;
    }
    
    @Override
    public String toString() {
        // The message is appended directly after the label; a null message prints as "null".
        return 
            (success ? 
                NbBundle.getMessage(StepInfoImpl.class, "NAME_success") : 
                NbBundle.getMessage(StepInfoImpl.class, "NAME_failure")
            ) +
            message;
    }
}
