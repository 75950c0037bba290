package com.im.df.api.ddl;

/**
 * A field (a column of values) of an entity.
 */
public interface DFField extends DFItem {

    DFEntity getEntity();
}
