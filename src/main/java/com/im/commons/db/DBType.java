package com.im.commons.db;

import org.openide.util.NbBundle;

/**
 * The database engines the layer runs on.
 */
public enum DBType {
    /**
     * The display name of each constant needs the bundle key LBL_DBType_ followed by its name.
     */
    DERBY("jdbc:derby:", 100);

    private final String type;
    private final int preferedFetchSize;

    DBType(String type, int preferedFetchSize) {
        this.type = type;
        this.preferedFetchSize = preferedFetchSize;
    }

    /**
     * A part of the JDBC URL that identifies this engine.
     */
    public String getType() {
        return type;
    }

    public String getDisplayName() {
        // A constant without its bundle entry makes getMessage throw MissingResourceException.
        return NbBundle.getMessage(DBType.class, "LBL_DBType_" + name());
    }

    /**
     * The fetch size for statements that read many rows.
     */
    public int getPreferedFetchSize() {
        return preferedFetchSize;
    }
}
