/*
 * Stand-in for the outside chemistry toolkit: what a chemical terms expression is
 * evaluated on.
 */
package chemaxon.jep;

import chemaxon.struc.Molecule;

public abstract class ChemContext {

    /** The molecule whose properties the expression's functions compute. */
    public abstract Molecule getMolecule();

}
