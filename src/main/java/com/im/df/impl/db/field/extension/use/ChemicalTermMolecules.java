/*
 * Array counterpart of the single-molecule field: it keeps the expression result only when it is a
 * Molecule array, and logs and discards anything else.
 */
package com.im.df.impl.db.field.extension.use;

import chemaxon.struc.Molecule;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ChemicalTerm field returning an array of molecules.
 *
 */
public class ChemicalTermMolecules extends ChemicalTermBase {

    private static final Logger LOG = Logger.getLogger(ChemicalTermMolecules.class.getName());

    public ChemicalTermMolecules() {
        super();
    }

    @Override
    public Class<?> getFieldClass() {
        return Molecule[].class;
    }

    @Override
    protected Object processValue(Object value) {
        Class<? extends Object> cls = value.getClass();
        // Because Java arrays are covariant, an array whose component type is a Molecule subclass
        // also passes; a single Molecule does not.
        if (Molecule[].class.isAssignableFrom(cls)) {
            return value;
        } else {
            LOG.log(Level.INFO, "Expected Molecule[] return type. Value with class {0} for {1}",
                    new Object[]{cls, value});
        }
        return null;
    }
}
