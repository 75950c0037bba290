/*
 * Defines the wizard action that turns columns already present in the entity's table into a new
 * field. createOptions seeds the wizard with a localized default name, the field type and the
 * allowed column types. createOperations then reads the chosen columns from those options and
 * emits one promote-field operation under a freshly generated ID. createField later builds the
 * resulting field from the returned FieldInfo through DBFields.createStandardField.
 */
package com.im.ijc.df.impl.db.field;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.field.newtype.DBExistingFieldAbstractNT;
import com.chemaxon.dif.db.api.field.newtype.DBExistingFieldNTO;
import com.google.common.collect.Lists;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.ddl.DFField;
import com.im.df.impl.db.field.DBFields;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * Existing field wizard action to create field using existing column.
 */
public class DBExistingFieldNT extends DBExistingFieldAbstractNT<FieldInfo> {

    /**
     * Static factory that only forwards to the package-private constructor.
     */
    public static DBExistingFieldNT create(
            DBFieldsContainer fieldsContainer,
            String fieldType,
            String[] colTypes) {
        return new DBExistingFieldNT(fieldsContainer, fieldType, colTypes);
    }

    DBExistingFieldNT(
            DBFieldsContainer fieldsContainer,
            String fieldType,
            String[] colTypes) {
        super(fieldsContainer, fieldType, colTypes);
    }

    @Override
    protected DBExistingFieldNTO createOptions() {
        // The options object carries the container, the default name "NAME_newField", this
        // action's type and its permitted column types.
        DBExistingFieldNTO opts =
                DBExistingFieldNTO.create(
                getFieldsContainer(),
                NbBundle.getMessage(DBExistingFieldNT.class, "NAME_newField"),
                getType(),
                getColumnTypes());
        return opts;
    }

    @Override
    protected DFField createField(FieldInfo dto, DFEnvironmentRW env) {
        // The field is built against the entity that owns this container, so the DTO must describe
        // a column of that entity.
        DBEntityAbstractImpl ety = getFieldsContainer().getEntityImpl();
        return DBFields.createStandardField(dto, env, ety);
    }

    /**
     * Requires getOptions() to be a DBExistingFieldNTO, which createOptions guarantees. The column
     * names selected in the wizard are copied into a mutable list.
     */
    protected String createOperations(List<OperationDefinition> ops) {
        DBExistingFieldNTO opts = (DBExistingFieldNTO) getOptions();

        String[] colNames = opts.getColumnNames();
        List<String> colNamesList = new ArrayList<String>();
        colNamesList.addAll(Arrays.asList(colNames));
        AbstractFieldInfo.Required required = opts.getRequired().getFieldInfoConstant();

        // The new GUID serves both as the field ID inside the operation and as the return value,
        // so both refer to the same field.
        String fldID = Utils.createGuid();

        List<Integer> colJdbcTypesList = new ArrayList<Integer>();
        List<String> colDefaultValuesList = new ArrayList<String>();
        List<Boolean> oTexts = Lists.newArrayList();
        DBEntityAbstractImpl ety = getFieldsContainer().getEntityImpl();
        for (String columnName : colNamesList) {
            // Each column is looked up only in the entity's first table. The JDBC type, default
            // value and Oracle Text flag lists are filled in the same order as colNamesList, so
            // position i in each list describes column i.
            DBColInfo ci = ety.getTableInfos()[0].getColumn(columnName);
            colJdbcTypesList.add(ci.getJdbcType());
            colDefaultValuesList.add(ci.getDefaultValue());
            oTexts.add(ci.isOracleTextIndexPresent());
        }

        // Length and the other nulls and the 0 are passed as fixed values. The required setting
        // comes from the wizard's Required choice.
        OperationDefinition createFieldOpDef =
                OperationDefinitionFactory.promoteField(
                getSchemaImpl().getId(),
                getEntityImpl().getId(),
                fldID,
                colNamesList,
                colJdbcTypesList,
                colDefaultValuesList,
                null,
                null,
                opts.getNewDFItemName(),
                getType(),
                0,
                required,
                oTexts,
                null);
        // The operation is only appended to the caller's list here, not executed.
        ops.add(createFieldOpDef);
        return fldID;
    }
}
