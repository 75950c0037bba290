/*
 * Defines the new-field type for calculated fields, whose values come from a Groovy expression
 * over other fields of the entity. A return type is mapped to an implementation type string. The
 * options object collects the name, expression and field mapping. createOperations turns those
 * options into one add-calculated-field operation under a fresh GUID. creationParamsTest rejects
 * invalid options before checking the user lock, and createField builds the field from the
 * resulting FieldInfo.
 */
package com.im.ijc.df.impl.db.field;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.field.newtype.VirtualAbstractFieldNT;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.DFFieldCalcCapability;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.CalculableGroovyTemplate;
import com.im.df.api.util.CalculatedReturnType;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.field.CalculatedField;
import com.im.df.impl.db.field.DBFields;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

/**
 * Calculated Field Native Type
 */
public class CalculatedFieldNT extends VirtualAbstractFieldNT<FieldInfo> {

    public CalculatedFieldNT(DBFieldsContainer dBFieldsContainer, String type) {
        super(dBFieldsContainer, type);
    }

    /**
     * Each return type selects one implementation type string; for example INTEGER yields the
     * calculated-field type paired with the integer wrapper.
     */
    public CalculatedFieldNT(DBFieldsContainer dBFieldsContainer, CalculatedReturnType returnType) {
        this(dBFieldsContainer, getDBImplConstant(returnType));
    }

    /**
     * Only the four listed return types are mapped; any other value reaches the default and throws
     * IllegalArgumentException, and a null argument fails in the switch itself with a
     * NullPointerException.
     */
    private static String getDBImplConstant(CalculatedReturnType calcType) {
        switch (calcType) {
            case DECIMAL:
                return "IJC_Default_Implementation_v1_DBCalculatedField#IJC_Default_Implementation_v1_DBFloatFieldWrapper";
            case INTEGER:
                return "IJC_Default_Implementation_v1_DBCalculatedField#IJC_Default_Implementation_v1_DBIntegerImplWrapper";
            case TEXT:
                return "IJC_Default_Implementation_v1_DBCalculatedField#IJC_Default_Implementation_v1_DBTextImplWrapper";
            case BOOLEAN:
                return "IJC_Default_Implementation_v1_DBCalculatedField#IJC_Default_Implementation_v1_DBBooleanImplWrapper";
            default:
                throw new IllegalArgumentException("Unknown calcType:" + calcType);
        }
    }

    @Override
    protected CalculatedFieldNTO createOptions() {
        String defaultName = NbBundle.getMessage(DBNewFieldBinaryNT.class, "NAME_new", new Object[]{getName()});
        // The options receive the type string of this instance, from which they later derive the
        // calculated return type.
        return CalculatedFieldNTO.create(getFieldsContainer(), defaultName, getType());
    }

    @Override
    public List<Class> getCapabilityTypes() {
        // Adds the calculation capability to the list the superclass returns, so that list must be
        // modifiable.
        List<Class> list = super.getCapabilityTypes();
        list.add(DFFieldCalcCapability.class);
        return list;
    }

    protected String createOperations(List<OperationDefinition> ops) {
        // The cast holds because createOptions returns a CalculatedFieldNTO.
        CalculatedFieldNTO opts = (CalculatedFieldNTO) getOptions();
        String id = Utils.createGuid();
        Map<String, String> xAttributes = opts.getXAttributes();

        // The return type is recovered from this instance's type string, and its field class is
        // handed to the template.
        CalculatedReturnType returnType = CalculatedField.getReturnTypeFromType(getType());
        CalculableGroovyTemplate calcTemplate = new CalculableGroovyTemplate(
                opts.getEntity(),
                opts.getExpression(),
                opts.getFieldsMapping(),
                returnType.getFieldClass());

        List<String> fields = new ArrayList<String>();
        List<FieldInfo.CalcFieldArgInfo> calcArgs = new ArrayList<FieldInfo.CalcFieldArgInfo>();
        // Both lists are filled in the same iteration order, so position i holds a referenced
        // field id and the matching argument info: its operation name, mapping key, relationship
        // id, test value and params.
        for (Map.Entry<String, CalculableGroovyTemplate.FieldDetails> entry : calcTemplate.getFieldsMapping().entrySet()) {
            CalculableGroovyTemplate.FieldDetails fd = entry.getValue();
            fields.add(entry.getValue().getFieldId());
            calcArgs.add(new FieldInfo.CalcFieldArgInfo(fd.getCalcOperation().toString(), entry.getKey(), fd.getRelationshipId(), fd.getTestValue(), fd.getParams()));
        }
        // The owner is null when the schema offers no login service.
        String owner = getUser(getSchemaImpl());
        // The operation is only added to ops, not executed here, and the generated id is returned
        // to the caller.
        OperationDefinition createFieldOpDef = OperationDefinitionFactory.addCalculatedField(getSchemaImpl().getId(), getEntityImpl().getId(), id, opts.getNewDFItemName(), getType(), 0, AbstractFieldInfo.Required.AUTO, xAttributes, calcTemplate.getScript(), fields, calcArgs, owner);
        ops.add(createFieldOpDef);
        return id;
    }

    private String getUser(DFSchema schema) {
        IJCUserLoginService loginService = (IJCUserLoginService) DIFUtilities.findCapability(schema, IJCUserLoginService.class);
        return (loginService == null) ? null : loginService.whoAmI();
    }

    @Override
    protected DFField createField(FieldInfo dto, DFEnvironmentRW env) {
        DBEntityAbstractImpl ety = getEntityImpl();
        return DBFields.createCalculatedField(dto, env, ety);
    }

    /**
     * Validity is checked before the lock test, so invalid options fail with their own error
     * message as an IllegalStateException and locking is never consulted.
     */
    protected void creationParamsTest(DFEnvironmentRW env) {
        if (!getOptions().isValid()) {
            throw new IllegalStateException(getOptions().getErrorMessage());
        }
        DBLockingUtilities.testUserLockForAddingNew(getEntityImpl(), env);
    }
}
