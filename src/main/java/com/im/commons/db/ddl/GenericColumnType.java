/*
 * Database-independent column kinds, each with an id and a localized display label.
 */
package com.im.commons.db.ddl;

import org.openide.util.NbBundle;

/**
 * The database independent types of columns.
 */
public enum GenericColumnType {
    INTEGER, FLOAT, TEXT, BOOLEAN, DATE, URL, BINARY;

    public String getId() {
        return name();
    }

    public String getDisplayName() {
        // The bundle key is the constant name prefixed, e.g. LBL_GenericColumnType_TEXT.
        return NbBundle.getMessage(GenericColumnType.class, "LBL_GenericColumnType_" + name());
    }
}
