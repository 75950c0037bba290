/*
 * Defines the action for new binary fields. It reuses the mime-type standard field action but
 * replaces its options with DBNewFieldBinaryNTO.
 */
package com.im.ijc.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.util.DifDBUtils;
import com.im.commons.db.ddl.DBDatabaseInfo;

import java.util.List;

import org.openide.util.NbBundle;

public class DBNewFieldBinaryNT extends DBNewStdFieldMimeTypeNT {

    public static DBNewFieldBinaryNT create(
            DBFieldsContainer fieldsContainer,
            String type,
            String[] columnTypes,
            Integer defaultLength, Integer defaultScale) {
        return new DBNewFieldBinaryNT(fieldsContainer, type, columnTypes, defaultLength, defaultScale);
    }

    private DBNewFieldBinaryNT(
            DBFieldsContainer fieldsContainer,
            String type,
            String[] columnTypes,
            Integer defaultLength, Integer defaultScale) {
        super(fieldsContainer, type, columnTypes, defaultLength, defaultScale);
    }

    @Override
    protected DBNewFieldBinaryNTO createOptions() {
        List<DBDatabaseInfo.NativeType[]> list =
                DifDBUtils.findNativeTypesForColumns(
                getFieldsContainer(), getColumnTypes(), getDefaultLength(), getDefaultScale());
        String defaultName = NbBundle.getMessage(DBNewFieldBinaryNT.class, "NAME_new", new Object[]{getName()});
        return DBNewFieldBinaryNTO.create(
                getFieldsContainer(),
                defaultName,
                getType(),
                list.get(0));
    }
}
