package com.im.df.api.ddl;

/**
 * An item that holds scripts.
 */
public interface DFScriptParent extends DFItem {

    /**
     * DFSchemas.find uses this for items that are only script parents.
     */
    DFSchema getSchema();
}
