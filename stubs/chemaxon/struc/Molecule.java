/*
 * Stand-in for the outside chemistry toolkit: a molecule, kept as a CDK atom
 * container. Reading and writing is done by MolImporter and MolExporter.
 */
package chemaxon.struc;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

public class Molecule {

    private final IAtomContainer container;

    /** Creates an empty molecule. */
    public Molecule() {
        this(SilentChemObjectBuilder.getInstance().newAtomContainer());
    }

    public Molecule(IAtomContainer container) {
        if (container == null) {
            throw new IllegalArgumentException("container is null");
        }
        this.container = container;
    }

    /**
     * The CDK atom container behind this molecule; changes to it change the molecule.
     */
    public IAtomContainer getAtomContainer() {
        return container;
    }

    /** Number of atoms, not counting implicit hydrogens. */
    public int getAtomCount() {
        return container.getAtomCount();
    }

    /**
     * Adds a copy of the other molecule's atoms and bonds as further fragments of this one.
     */
    public void fuse(Molecule other) {
        try {
            container.add(other.getAtomContainer().clone());
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

}
