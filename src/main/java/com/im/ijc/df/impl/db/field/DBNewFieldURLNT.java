/*
 * Defines the action for new URL fields. It inherits from DBNewStdFieldMimeTypeNT its options
 * (DBNewFieldURLNTO) and its capability list, which includes the URL capability.
 */
package com.im.ijc.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldsContainer;

import java.util.logging.Logger;

public class DBNewFieldURLNT extends DBNewStdFieldMimeTypeNT {
    private static final Logger logger = Logger.getLogger(DBNewFieldURLNT.class.getName());

    public static DBNewFieldURLNT create(
            DBFieldsContainer fieldsContainer,
            String type,
            String[] columnTypes,
            Integer defaultLength, Integer defaultScale) {
        return new DBNewFieldURLNT(fieldsContainer, type, columnTypes, defaultLength, defaultScale);
    }

    /**
     * Only passes its arguments up to the mime-type standard field action.
     */
    private DBNewFieldURLNT(
            DBFieldsContainer fieldsContainer,
            String type,
            String[] colTypes,
            Integer defaultLength, Integer defaultScale) {
        super(fieldsContainer, type, colTypes, defaultLength, defaultScale);
    }

}
