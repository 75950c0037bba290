/*
 * Stand-in for the outside chemistry toolkit: a reaction, kept as a CDK reaction.
 * As a Molecule it holds a copy of the reaction's products as fragments, so
 * molecule functions on a reaction apply to its products.
 */
package chemaxon.struc;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;

public class RxnMolecule extends Molecule {

    private final IReaction reaction;

    public RxnMolecule(IReaction reaction) {
        this.reaction = reaction;
        for (IAtomContainer product : reaction.getProducts().atomContainers()) {
            fuse(new Molecule(product));
        }
    }

    public IReaction getReaction() {
        return reaction;
    }

}
