package com.im.df.api.ddl;

/**
 * A saved list of ids of one entity.
 */
public interface DFList extends DFUserItem {

    /**
     * The entity of the listed ids; DFSchemas.find reaches the list's schema through it.
     */
    DFEntity getEntity();
}
