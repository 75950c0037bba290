/*
 * Holds the wizard options for a new chemical terms field: the result type (INTEGER by default),
 * the formula (empty by default), and the column's native types for that result type. Every change
 * to the formula or type refreshes the column info where needed, revalidates, and then fires a
 * property change. Validation has two stages. The base status check runs first. A local check then
 * rejects a formula that duplicates an existing chemical terms definition of the table set, or
 * else starts the asynchronous CTValidatorRunner, which reports back through setValid and
 * setErrorMessage.
 */
package com.im.ijc.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.field.newtype.DBNewFieldNTO;
import com.chemaxon.dif.db.util.DifDBUtils;
import com.google.common.base.Optional;
import com.im.commons.Callback;
import com.im.commons.Pair;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.Task;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.df.util.CTFieldType;
import com.im.df.util.CTValidatorRunner;
import com.im.df.util.ChemicalTermsExpressionUtils;

import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

/**
 * Chemical terms field creation options.
 */
public final class DBNewCTFieldNTO
        extends DBNewFieldNTO implements DFNewTypeWellKnownOptions.NewCTField {

    private CTFieldType type;
    private String formula;
    private final OptionsValidator validator;
    /**
     * Snapshot of the table set's chemical terms definitions, taken once in the constructor and
     * used to detect duplicate formulas.
     */
    private final Map<String, String> existingTerms;
    private final int jchemTableType;

    private DBNewCTFieldNTO(DBFieldsContainer fieldsContainer, String defaultName, String ntType, int jchemTableType) {
        super(fieldsContainer, defaultName, ntType);
        type = CTFieldType.INTEGER;
        formula = "";

        // entity is inherited from the base options. Its structure capability and the JChem table
        // type configure the validator.
        StructureEntityCapability cap = (StructureEntityCapability) DIFUtilities.findCapability(entity, StructureEntityCapability.class);
        validator = new OptionsValidator(jchemTableType, cap);
        this.jchemTableType = jchemTableType;

        TableSetInfo desc = entity.getTableSetInfo();
        // Assumes the entity's table set is a JChem table set.
        AbstractJChemTableSetInfo jdesc = (AbstractJChemTableSetInfo) (Object) desc;
        existingTerms = jdesc.getChemicalTermsDefinitions();

        // Column info must be set before the first status check, which may validate against the
        // column's type.
        updateColumnInfo();
        updateStatus();
    }

    static DBNewCTFieldNTO create(DBFieldsContainer fieldsContainer, String defaultName, String ntType, int jchemTableType) {
        DBNewCTFieldNTO nto = new DBNewCTFieldNTO(fieldsContainer, defaultName, ntType, jchemTableType);
        // init runs only after the constructor has finished, so it sees a fully set up object.
        nto.init();
        return nto;
    }

    public int getJchemTableType() {
        return jchemTableType;
    }

    private class OptionsValidator extends CTValidatorRunner {

        OptionsValidator(int jchemTableType, StructureEntityCapability entity) {
            super(jchemTableType, entity);
        }

        @Override
        protected void setResult(String errorMessage) {
            DBNewCTFieldNTO.this.setErrorMessage(errorMessage);
            DBNewCTFieldNTO.this.setValid(errorMessage == null);
        }
    }

    @Override
    protected void updateStatus() {
        // Non-blocking: local validation runs only if the base status check reports success, and
        // the validator finishes in the background.
        super.updateStatus(new Callback<Pair<Boolean, String>>() {

            public void apply(Pair<Boolean, String> input) {
                if (input.first) {
                    validateLocally();
                }
            }
        });
    }

    private Optional<Task> validateLocally() {
        // A duplicate is rejected without starting the validator and returns absent. Otherwise the
        // validator restarts with the formula and the type's Java class, and its task is returned.
        if (ChemicalTermsExpressionUtils.containsExpressionValue(formula, existingTerms)) {
            setValid(false);
            setErrorMessage(NbBundle.getMessage(DBNewCTFieldNTO.class, "MSG_CTField_duplicateFormula"));
            return Optional.absent();
        } else {
            validator.restartWithNewPrarams(formula, type.getClassForType());
            return Optional.of(validator.getTask());
        }
    }

    /**
     * Waits for any running validation first, then validates again and blocks until the new task
     * finishes, so the status is final when this returns. Local validation runs only when the
     * base check succeeds.
     */
    protected void updateStatusSync() {
        validator.getTask().waitFinished();
        super.updateStatus(new Callback<Pair<Boolean, String>>() {

            public void apply(Pair<Boolean, String> input) {
                if (input.first) {
                    Optional<Task> maybeTask = validateLocally();
                    if (maybeTask.isPresent()) {
                        maybeTask.get().waitFinished();
                    }
                }
            }
        });
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String newFormula) {
        setFormula(newFormula, false);
    }

    public void setFormulaSync(String newFormula) {
        setFormula(newFormula, true);
    }

    private void setFormula(String newFormula, boolean sync) {
        // Equal formulas do nothing, so no revalidation and no event. The status is updated before
        // listeners receive the "formula" event.
        if (!formula.equals(newFormula)) {
            String oldFormula = formula;
            formula = newFormula;
            if (sync) {
                updateStatusSync();
            } else {
                updateStatus();
            }
            firePropertyChange("formula", oldFormula, newFormula);
        }
    }

    public List<GenericColumnType> getSupportedGenericTypes() {
        return CTFieldType.SUPPORTED_TYPES;
    }

    public void setGenericType(GenericColumnType type) {
        setGenericType(type, false);
    }

    public void setGenericTypeSync(GenericColumnType type) {
        setGenericType(type, true);
    }

    /**
     * The generic type is mapped to a CTFieldType. Only a real change recomputes column info,
     * revalidates and fires "genericType" with old and new generic types.
     */
    private void setGenericType(GenericColumnType genericType, boolean sync) {

        CTFieldType newType = CTFieldType.findByGenericType(genericType);

        if (type != newType) {
            CTFieldType oldType = type;
            type = newType;
            updateColumnInfo();
            if (sync) {
                updateStatusSync();
            } else {
                updateStatus();
            }
            firePropertyChange("genericType", oldType.getGenericType(), newType.getGenericType());
        }
    }

    public GenericColumnType getGenericType() {
        return type.getGenericType();
    }

    public CTFieldType getType() {
        return type;
    }

    private void updateColumnInfo() {
        // Looks up native types for the type's default column types and its default length and
        // scale. The first result replaces all native type choices of the single column.
        List<DBDatabaseInfo.NativeType[]> nativeTypes =
                DifDBUtils.findNativeTypesForColumns(
                (DBFieldsContainer) getParentContainer(),
                type.getDefaultColumnTypes(),
                type.getDefaultLengthAndScale()[0],
                type.getDefaultLengthAndScale()[1]);
        ((DBNewFieldNTO.DBColumnInfoImpl) getColumns()[0]).setAllNativeTypeDefinitions(nativeTypes.get(0));
    }

    @Override
    public DFField.Required[] getDefaultAvailableRequired() {
        // AUTO is the only required mode offered for chemical terms fields.
        return new DFField.Required[]{DFField.Required.AUTO};
    }

    public DFField.Required getDefaultRequired() {
        return DFField.Required.AUTO;
    }
}
