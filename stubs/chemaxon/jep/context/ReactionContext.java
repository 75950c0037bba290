/*
 * Stand-in for the outside chemistry toolkit: evaluation context holding a reaction.
 * Molecule functions apply to the reaction's products.
 */
package chemaxon.jep.context;

import chemaxon.jep.ChemContext;
import chemaxon.struc.Molecule;
import chemaxon.struc.RxnMolecule;

public class ReactionContext extends ChemContext {

    private final RxnMolecule reaction;

    public ReactionContext(RxnMolecule reaction) {
        this.reaction = reaction;
    }

    @Override
    public Molecule getMolecule() {
        return reaction;
    }

}
