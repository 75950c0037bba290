/*
 * Options for a new binary field, with the mime-type handling inherited from
 * DBNewFieldMimeTypeNTO.
 */
package com.im.ijc.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.im.commons.db.ddl.DBDatabaseInfo;

public final class DBNewFieldBinaryNTO extends DBNewFieldMimeTypeNTO {

    private DBNewFieldBinaryNTO(DBFieldsContainer fieldsContainer, String defaultName, String ntType) {
        super(fieldsContainer, defaultName, ntType);
    }
    
    public static DBNewFieldBinaryNTO create(
            DBFieldsContainer fieldsContainer, String defaultName, String ntType, DBDatabaseInfo.NativeType[] nativeTypes) {
        DBNewFieldBinaryNTO options = new DBNewFieldBinaryNTO(fieldsContainer, defaultName, ntType);
        // Native types are set before init, so initialization sees the column choices.
        options.setNativeTypes(nativeTypes);
        options.init();
        return options;
    }
}
