/*
 * Options for a new URL field, with mime-type storage and validation inherited from
 * DBNewFieldMimeTypeNTO.
 */
package com.im.ijc.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.im.commons.db.ddl.DBDatabaseInfo;

public class DBNewFieldURLNTO extends DBNewFieldMimeTypeNTO {

    DBNewFieldURLNTO(
            DBFieldsContainer fieldsContainer,
            String defaultName,
            String ntType) {
        super(fieldsContainer, defaultName, ntType);
    }

    public static DBNewFieldURLNTO create(
            DBFieldsContainer fieldsContainer, String defaultName, String ntType, DBDatabaseInfo.NativeType[] nativeTypes) {
        DBNewFieldURLNTO options = new DBNewFieldURLNTO(fieldsContainer, defaultName, ntType);
        // Native types are set before init, as in the binary options.
        options.setNativeTypes(nativeTypes);
        options.init();
        return options;
    }
}
