/*
 * Defines the standard new-field action for fields with a mime type. It builds DBNewFieldURLNTO
 * options from the native types found for its column types and adds the URL capability to the base
 * capability list.
 */
package com.im.ijc.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.field.newtype.DBNewFieldNTO;
import com.chemaxon.dif.db.util.DifDBUtils;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.capabilities.DFFieldURLCapability;

import java.util.List;

import org.openide.util.NbBundle;

public class DBNewStdFieldMimeTypeNT extends DBNewStdFieldNT {

    public static DBNewStdFieldMimeTypeNT create(
            DBFieldsContainer fieldsContainer,
            String type,
            String[] columnTypes,
            Integer defaultLength, Integer defaultScale) {
        return new DBNewStdFieldMimeTypeNT(fieldsContainer, type, columnTypes, defaultLength, defaultScale);
    }

    DBNewStdFieldMimeTypeNT(
            DBFieldsContainer fieldsContainer,
            String type,
            String[] columnTypes,
            Integer defaultLength, Integer defaultScale) {
        super(fieldsContainer, type, columnTypes, defaultLength, defaultScale);
    }

    @Override
    protected DBNewFieldNTO createOptions() {
        // Native types are looked up for the configured column types and default length and scale.
        // Only the first column's array is used. The default name comes from the "NAME_new"
        // message of DBNewFieldBinaryNT's bundle, formatted with getName().
        List<DBDatabaseInfo.NativeType[]> list =
                DifDBUtils.findNativeTypesForColumns(getFieldsContainer(), getColumnTypes(), getDefaultLength(), getDefaultScale());
        String defaultName = NbBundle.getMessage(DBNewFieldBinaryNT.class, "NAME_new", new Object[]{getName()});
        return DBNewFieldURLNTO.create(
                getFieldsContainer(),
                defaultName,
                getType(),
                list.get(0));
    }

    @Override
    public List<java.lang.Class> getCapabilityTypes() {
        // Appends to the list the base class returns, so that list must be mutable.
        List<Class> ct = super.getCapabilityTypes();
        ct.add(DFFieldURLCapability.class);
        return ct;
    }
}
