package com.im.ijc.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldAbstractImpl;
import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.field.newtype.DBNewFieldAbstractNT;
import com.chemaxon.dif.db.api.field.newtype.DBNewFieldNTO;
import com.chemaxon.dif.db.util.DifDBUtils;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.impl.db.field.DBFieldStandard;
import com.im.df.impl.db.field.DBFields;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.Collections;

import org.openide.util.NbBundle;

/**
 * Standard field action: a new column of the first table of the entity, of the configured column
 * type and default length and scale, and a standard field on it.
 */
public class DBNewStdFieldNT extends DBNewFieldAbstractNT {

    /**
     * Either default may be null; both go to the native type lookup as given.
     */
    private final Integer defaultLength;
    private final Integer defaultScale;

    public static DBNewStdFieldNT create(
            DBFieldsContainer fieldsContainer,
            String type,
            String[] columnTypes,
            Integer defaultLength, Integer defaultScale) {
        return new DBNewStdFieldNT(fieldsContainer, type, columnTypes, defaultLength, defaultScale);
    }

    DBNewStdFieldNT(
            DBFieldsContainer fieldsContainer,
            String type,
            String[] columnTypes,
            Integer defaultLength, Integer defaultScale) {
        super(fieldsContainer, type, columnTypes);
        this.defaultLength = defaultLength;
        this.defaultScale = defaultScale;
    }

    public Integer getDefaultLength() {
        return defaultLength;
    }

    public Integer getDefaultScale() {
        return defaultScale;
    }

    /**
     * The column gets the usual database type of the first column type; the default name is the
     * bundle text "NAME_new" filled with this type's display name.
     */
    @Override
    protected DBNewFieldNTO createOptions() {
        DBNewFieldNTO options = new DBNewFieldNTO(getFieldsContainer(),
                NbBundle.getMessage(DBNewStdFieldNT.class, "NAME_new", getName()), getType());
        // Only the native types of the first column type are used, so the lookup must return at
        // least one entry.
        options.setNativeTypes(DifDBUtils.findNativeTypesForColumns(
                getFieldsContainer(), getColumnTypes(), getDefaultLength(), getDefaultScale()).get(0));
        // init is called only after the native types are set.
        options.init();
        return options;
    }

    @Override
    protected DBFieldAbstractImpl createField() {
        DBNewFieldNTO opts = getOptions();
        // A new guid becomes the field id. The field is bound to the first column of the options
        // only, and the name, required flag and description come from the options.
        return DBFieldStandard.createInstance(getEntityImpl(), new FieldInfo(Utils.createGuid(), opts.getNewDFItemName(),
                getType(), opts.getRequired().getFieldInfoConstant(), opts.getDescription(), null, null, 0,
                Collections.singletonList(opts.getColumns()[0].getColumnName()), 0, null));
    }

    @Override
    protected DBFieldAbstractImpl createField(FieldInfo dto, DFEnvironmentRW env) {
        // A field built from a stored description uses the standard factory and not the options.
        return DBFields.createStandardField(dto, env, getEntityImpl());
    }
}
