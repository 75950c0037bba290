package com.im.df.api.ddl;

/**
 * A saved query over a data tree.
 */
public interface DFQuery extends DFUserItem {

    /**
     * The data tree the query runs over; DFSchemas.find reaches the schema through it.
     */
    DFDataTree getDataTree();
}
