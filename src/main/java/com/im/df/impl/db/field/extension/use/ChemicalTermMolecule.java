/*
 * Passes the expression result through as the field value only when it is a Molecule; any other
 * type is logged and discarded.
 */
package com.im.df.impl.db.field.extension.use;

import chemaxon.struc.Molecule;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ChemicalTerm field returning a molecule.
 *
 */
public class ChemicalTermMolecule extends ChemicalTermBase {

    private static final Logger LOG = Logger.getLogger(ChemicalTermMolecule.class.getName());

    public ChemicalTermMolecule() {
        super();
    }

    @Override
    public Class<?> getFieldClass() {
        return Molecule.class;
    }

    @Override
    protected Object processValue(Object value) {
        // value is never null here, because the base class filters null results before calling
        // processValue; isAssignableFrom also accepts subclasses of Molecule.
        Class<? extends Object> cls = value.getClass();
        if (Molecule.class.isAssignableFrom(cls)) {
            return value;
        } else {
            LOG.log(Level.INFO, "Expected Molecule return type. Value with class {0} for {1}",
                    new Object[]{cls, value});
        }
        return null;
    }
}
