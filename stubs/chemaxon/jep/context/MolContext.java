/*
 * Stand-in for the outside chemistry toolkit: evaluation context holding one molecule.
 */
package chemaxon.jep.context;

import chemaxon.jep.ChemContext;
import chemaxon.struc.Molecule;

public class MolContext extends ChemContext {

    private Molecule molecule;

    public MolContext() {
    }

    public MolContext(Molecule molecule) {
        this.molecule = molecule;
    }

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    @Override
    public Molecule getMolecule() {
        return molecule;
    }

}
