/*
 * Computes a per-row value for an extension field by evaluating a compiled Chemical Terms
 * expression against the row's structure. init finds the entity's structure field and compiles the
 * "expression" config entry once. getValue then reads that structure from the row data and applies
 * the entity's standardizer when there is one. It evaluates the expression in a MolContext and
 * passes any non-null result to the subclass's processValue. A missing structure field or
 * structure, or a failed compilation or evaluation, gives null rather than an exception. init must
 * run before getValue, because both the structure field and the compiled expression are set only
 * there.
 */
package com.im.df.impl.db.field.extension.use;

import chemaxon.jep.ChemJEP;
import chemaxon.jep.Evaluator;
import chemaxon.jep.context.MolContext;
import chemaxon.nfunk.jep.ParseException;
import chemaxon.standardizer.Standardizer;
import chemaxon.struc.Molecule;

import com.google.common.collect.Sets;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.impl.db.field.extension.ExtensionFieldHandler;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class of chemical term field.
 *
 */
public abstract class ChemicalTermBase implements ExtensionFieldHandler {

    private static final Logger LOG = Logger.getLogger(ChemicalTermBase.class.getName());
    private static final String EXPRESSION_KEY = "expression";

    /**
     * First structure field of the entity, or null when the entity has none; getValue and
     * getFieldDependencies both depend on it.
     */
    private DFField structField = null;
    /**
     * Compiled expression reused by every getValue call; it stays null when the config has no
     * string expression or compilation fails.
     */
    private ChemJEP jep = null;

    public ChemicalTermBase() {
    }

    @Override
    public void init(DFField field, Map<String, Object> config) {
        // Only the first matching field is used; the break ignores any later structure fields.
        for (DFField fld : field.getEntity().getFields().getItems()) {
            if (DFFields.isStructure(fld)) {
                structField = fld;
                break;
            }
        }
        Object expr = config.get(EXPRESSION_KEY);
        // An absent or non-string value leaves jep null, so every later getValue returns null.
        if (expr instanceof String) {
            String expression = (String) expr;
            try {
                Evaluator evaluator = new Evaluator();
                jep = evaluator.compile(expression, MolContext.class);
            } catch (ParseException ex) {
                LOG.log(Level.INFO, "Compilation of '" + expression + "' expression failed: ", ex);
            }
        }
    }

    @Override
    public Set<DFField> getFieldDependencies(DFField field) {
        return structField != null ? Sets.newHashSet(structField) : Collections.<DFField>emptySet();
    }

    @Override
    public Object getValue(Comparable<?> rowId, Map<String, Object> inputRowData, DFField field, DFTermExpression query) {
        if (structField == null) {
            return null;
        }
        MarvinStructure struct = (MarvinStructure) inputRowData.get(structField.getId());
        if (struct == null) {
            return null;
        }

        if (jep == null) {
            return null;
        }
        Molecule mol = (Molecule) struct.getNative();
        // The cast requires the field's entity to implement StructureEntityCapability; with a
        // standardizer present, the expression is evaluated on the standardized molecule.
        Standardizer std = ((StructureEntityCapability) field.getEntity()).getStandardizer();
        if (std != null) {
            std.standardize(mol);
        }
        MolContext molContext = new MolContext();
        molContext.setMolecule(mol);
        try {
            Object value = jep.evaluate(molContext);
            if (value == null) {
                return null;
            }
            // Null results are filtered out just above, so processValue implementations always
            // receive a non-null value.
            return processValue(value);
        } catch (ParseException ex) {
            LOG.log(Level.INFO, "Evaluation failed: ", ex);
            return null;
        }
    }

    /**
     * Turns the raw evaluation result into the field's value; returning null leaves the cell
     * empty.
     */
    abstract protected Object processValue(Object value);
}
