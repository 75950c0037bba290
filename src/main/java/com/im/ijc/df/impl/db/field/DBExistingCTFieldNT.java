/*
 * Defines the new-field type that promotes existing columns of a JChem table into a chemical-terms
 * field. Options come from DBExistingCTFieldNTO. createOperations turns the chosen columns into
 * one promote-field operation with a fresh GUID, and createField hands the resulting FieldInfo to
 * the JChem entity to build the field.
 */
package com.im.ijc.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldAbstractImpl;
import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.field.newtype.DBExistingFieldNTO;
import com.google.common.collect.Lists;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.impl.db.entity.DBEntityAbstractJChemImpl;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.List;

import org.openide.util.NbBundle;

public class DBExistingCTFieldNT extends DBExistingFieldNT {

    public static DBExistingCTFieldNT create(final DBFieldsContainer dBFieldsContainer, final String type, final String[] colTypes) {
        return new DBExistingCTFieldNT(dBFieldsContainer, type, colTypes);
    }

    private DBExistingCTFieldNT(DBFieldsContainer dBFieldsContainer, String type, String[] colTypes) {
        super(dBFieldsContainer, type, colTypes);
    }

    @Override
    protected DBExistingCTFieldNTO createOptions() {
        DBExistingCTFieldNTO opts = DBExistingCTFieldNTO.create(getFieldsContainer(), NbBundle.getMessage(DBExistingFieldNT.class, "NAME_newField"), getType(), getColumnTypes());
        return opts;
    }

    @Override
    public List<Class> getCapabilityTypes() {
        // Appends the chemical-terms capability to the superclass list, which must therefore be
        // modifiable.
        List caps = super.getCapabilityTypes();
        caps.add(DFFieldChemicalTermsCapability.class);
        return caps;
    }

    /**
     * Throws ClassCastException if the entity behind this type is not a JChem entity.
     */
    DBEntityAbstractJChemImpl getJChemEntityImpl() {
        return (DBEntityAbstractJChemImpl) getEntityImpl();
    }

    @Override
    public DBFieldAbstractImpl createField(final FieldInfo dto, final DFEnvironmentRW env) {
        return getJChemEntityImpl().createChemicalTermsField(dto, env);
    }

    @Override
    protected String createOperations(List<OperationDefinition> ops) {
        final DBExistingFieldNTO opts = (DBExistingFieldNTO) getOptions();
        // Each chosen column name must be found in this table info; otherwise ci is null and the
        // loop below throws.
        final DBTableInfo tableInfo = opts.getTableInfo();
        final List<String> colNamesList = Lists.newArrayList();
        final List<Integer> colJdbcTypesList = Lists.newArrayList();
        final List<String> colDefaultValues = Lists.newArrayList();
        final List<Boolean> oTexts = Lists.newArrayList();
        // Four parallel lists are filled in column order: names, JDBC types, default values and
        // whether an Oracle Text index exists.
        for (String columnName : opts.getColumnNames()) {
            DBColInfo ci = tableInfo.getColumn(columnName);
            colNamesList.add(columnName);
            colJdbcTypesList.add(ci.getJdbcType());
            colDefaultValues.add(ci.getDefaultValue());
            oTexts.add(ci.isOracleTextIndexPresent());
        }

        final String fldID = Utils.createGuid();
        // The table index comes from the entity's JChem table set; the operation is only queued,
        // and its generated id is returned.
        OperationDefinition createFieldOpDef = OperationDefinitionFactory.promoteField(
                getSchemaImpl().getId(), getEntityImpl().getId(), fldID,
                colNamesList, colJdbcTypesList, colDefaultValues, null, null, opts.getNewDFItemName(), opts.getNTType(), getJChemEntityImpl().getJChemTableSetInfo().getJChemTableIndex(), AbstractFieldInfo.Required.AUTO, oTexts, null);
        ops.add(createFieldOpDef);
        return fldID;
    }
}
