package com.im.df.api.ddl;

/**
 * An item created by a user (a view, a query, a list, a script...), as opposed to the
 * schema structure.
 */
public interface DFUserItem extends DFItem {
}
