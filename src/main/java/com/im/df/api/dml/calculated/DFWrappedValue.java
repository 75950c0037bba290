package com.im.df.api.dml.calculated;

import javax.script.ScriptException;

/**
 * A value that is computed (by a script) only when it is unwrapped.
 */
public interface DFWrappedValue {

    /**
     * @return the computed value
     * @throws ScriptException when the script fails
     */
    Object getUnwrappedValue() throws ScriptException;
}
