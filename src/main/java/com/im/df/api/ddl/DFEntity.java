package com.im.df.api.ddl;

/**
 * An entity (a table) of a schema.
 */
public interface DFEntity extends DFItem {
}
