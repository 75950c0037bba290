/*
 * Defines the action that creates a chemical terms field, which is a new computed column plus a
 * field on a JChem entity. createOperations builds two ordered operations: first add the chemical
 * terms column, then add the field pointing at that column's operation ID. After the base create
 * runs them, create sends a second, asynchronous operation that writes the formula as the column's
 * chemical terms definition. creationParamsTest turns the duplicate-formula validation error into
 * a DuplicateCTFieldException. All settings are read from a DBNewCTFieldNTO built in
 * createOptions.
 */
package com.im.ijc.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldAbstractImpl;
import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.field.newtype.DBNewFieldAbstractNT;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.support.DuplicateCTFieldException;
import com.im.df.impl.db.entity.DBEntityAbstractJChemImpl;
import com.im.df.impl.db.field.DBFieldChemicalTerms;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

/**
 * Chemical terms field NewType implementation.
 */
public final class DBNewCTFieldNT
        extends DBNewFieldAbstractNT {

    /**
     * Forwarded unchanged into the options object, which uses it for formula validation.
     */
    private final int jchemTableType;

    public static DBNewCTFieldNT create(DBFieldsContainer fieldsContainer, int jchemTableType) {
        return new DBNewCTFieldNT(fieldsContainer, jchemTableType);
    }

    private DBNewCTFieldNT(DBFieldsContainer fieldsContainer, int jchemTableType) {
        // The field type string is fixed, and the empty column-type array means no column types
        // are offered.
        super(fieldsContainer, "IJC_Default_Implementation_v1_DBChemicalTermsField", new String[0]);
        this.jchemTableType = jchemTableType;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(DBNewCTFieldNT.class, "NAME_chemTerms");
    }

    @Override
    public List<Class> getCapabilityTypes() {
        List<Class> list = new ArrayList<Class>();
        list.add(DBFieldCapability.class);
        list.add(DFFieldChemicalTermsCapability.class);
        return list;
    }

    @Override
    protected DBNewCTFieldNTO createOptions() {
        return DBNewCTFieldNTO.create(getFieldsContainer(), NbBundle.getMessage(DBNewCTFieldNT.class, "NAME_newChemTerms"), getType(), jchemTableType);
    }

    /**
     * The cast holds because createOptions always returns a DBNewCTFieldNTO.
     */
    protected DBNewCTFieldNTO opts() {
        return (DBNewCTFieldNTO) getOptions();
    }

    public boolean isForCreatingSingleItem() {
        return true;
    }

    /**
     * Assumes the container's entity is a JChem entity. Every method that needs the JChem table
     * set goes through this cast.
     */
    DBEntityAbstractJChemImpl getJChemEntityImpl() {
        return (DBEntityAbstractJChemImpl) getEntityImpl();
    }

    @Override
    protected DBFieldAbstractImpl createField() {
        DBNewCTFieldNTO opts = opts();

        AbstractJChemTableSetInfo desc = getJChemEntityImpl().getJChemTableSetInfo();
        DFNewTypeWellKnownOptions.DBColumnInfo col = opts.getColumns()[0];
        String colName = col.getColumnName();
        DBFieldChemicalTerms fld = DBFieldChemicalTerms.createInstance(
                getEntityImpl(),
                Utils.createGuid(),
                opts.getNewDFItemName(),
                opts.getDescription(),
                opts.getType().getTypeImplConstant(),
                new String[]{colName},
                desc.getJChemTableIndex());
        fld.initType(opts.getRequired(), opts.getDefaultAvailableRequired());
        return fld;
    }

    @Override
    public DBFieldAbstractImpl createField(FieldInfo dto, DFEnvironmentRW env) {
        return this.getJChemEntityImpl().createChemicalTermsField(dto, env);
    }

    protected String createOperations(List<OperationDefinition> ops) {
        // The temporary field supplies the new ID and the column's Java class. The ID returned at
        // the end matches the one in the add-field operation.
        DBFieldAbstractImpl newField = createField();
        String id = newField.getId();

        DBNewCTFieldNTO opts = opts();

        //+ create column
        AbstractJChemTableSetInfo desc = getJChemEntityImpl().getJChemTableSetInfo();
        DFNewTypeWellKnownOptions.DBColumnInfo col = opts.getColumns()[0];
        String colName = col.getColumnName();
        String colDefinition = col.getNativeTypeDefinition().columnDefinition();
        String ctDef = opts.getFormula();
        DBDatabaseInfo.NativeType nativeType = col.getNativeTypeDefinition();
        Class colClass = newField.getColumnClasses()[0];
        Map<String, String> xAttributes = opts.getXAttributes();
        // The column operation carries the native type, its column definition string and the
        // formula.
        OperationDefinition createColumnOpDef =
                OperationDefinitionFactory.addChemicalTermsColumn(
                desc,
                colName,
                colClass,
                nativeType,
                colDefinition,
                ctDef);
        // It must be added before the field operation, because addField references
        // createColumnOpDef.getID().
        ops.add(createColumnOpDef);

        //+ create field
        OperationDefinition createFieldOpDef =
                OperationDefinitionFactory.addField(
                getSchemaImpl().getId(),
                getEntityImpl().getId(),
                id,
                createColumnOpDef.getID(),
                opts.getNewDFItemName(),
                opts.getType().getTypeImplConstant(),
                this.getJChemEntityImpl().getJChemTableSetInfo().getJChemTableIndex(),
                AbstractFieldInfo.Required.AUTO,
                xAttributes);
        ops.add(createFieldOpDef);

        return id;
    }

    @Override
    public Collection<DFField> create(DFEnvironmentRW env) {
        // The formula definition is updated only when exactly one field came back. Zero or several
        // results skip it.
        Collection<DFField> fields = super.create(env);


        if (fields.size() == 1) {
            DBNewCTFieldNTO opts = opts();
            //+ update definition
            AbstractJChemTableSetInfo desc = getJChemEntityImpl().getJChemTableSetInfo();
            DBFieldChemicalTerms fld = (DBFieldChemicalTerms) fields.iterator().next();
            // The definition is attached to the field's first column (index 0), using the current
            // formula from the options.
            DBColInfo col = fld.findDBColInfo(0);
            String ctDef = opts.getFormula();
            OperationDefinition def = OperationDefinitionFactory.updateChemicalTermsDefinition(
                    desc,
                    desc.getJChemTableIndex(),
                    col,
                    ctDef);
            // Applied asynchronously after the field exists, so create may return before the
            // definition is stored.
            this.getSchemaImpl().applyAsyncOperation(def, env);
        }
        return fields;
    }

    @Override
    protected void creationParamsTest(DFEnvironmentRW env) {
        if (!this.getOptions().isValid()) {
            String errorMessage = this.getOptions().getErrorMessage();
            final String duplicateCTFieldMessage = NbBundle.getMessage(DBNewCTFieldNTO.class, "MSG_CTField_duplicateFormula");
            if (errorMessage.equals(duplicateCTFieldMessage)) {
                throw new DuplicateCTFieldException();
            }
        }
        super.creationParamsTest(env);
    }
}
