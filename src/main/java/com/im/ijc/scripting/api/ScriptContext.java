package com.im.ijc.scripting.api;

import java.util.Collections;
import java.util.Map;

/**
 * The variables a script sees besides its own.
 */
public final class ScriptContext {

    /**
     * One instance serves every caller of empty(); Collections.emptyMap() cannot be modified.
     */
    private static final ScriptContext EMPTY = new ScriptContext(Collections.emptyMap());

    private final Map<String, Object> variables;

    private ScriptContext(Map<String, Object> variables) {
        this.variables = variables;
    }

    /**
     * @return the context of a script that belongs to the item: the item is the variable "item"
     */
    public static ScriptContext defaultFor(Object item) {
        // Immutable single entry; a null item is kept as the value of "item".
        return new ScriptContext(Collections.singletonMap("item", item));
    }

    static ScriptContext empty() {
        return EMPTY;
    }

    Map<String, Object> getVariables() {
        return variables;
    }
}
