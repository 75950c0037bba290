package com.im.df.api.ddl;

/**
 * A view (a form or a grid) of a data tree.
 */
public interface DFView extends DFItem {
}
