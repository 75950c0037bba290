package com.im.df.api.ddl;

/**
 * A script kept in a script parent.
 */
public interface DFScript extends DFUserItem {
}
