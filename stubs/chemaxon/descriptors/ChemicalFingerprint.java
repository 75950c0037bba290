/*
 * Stand-in for the outside chemistry toolkit: the fingerprint of a molecule, made
 * by CDK's CircularFingerprinter (ECFP4, folded to the length given in 32-bit
 * ints), compared by CDK's Tanimoto coefficient.
 */
package chemaxon.descriptors;

import chemaxon.struc.Molecule;

import java.util.BitSet;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.CircularFingerprinter;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.similarity.Tanimoto;

public class ChemicalFingerprint extends MolecularDescriptor {

    private final int lengthInInts;
    private BitSet bits;

    public ChemicalFingerprint(int lengthInInts) {
        this.lengthInInts = lengthInInts;
        this.bits = newBits();
    }

    /** Bits of the same size for every fingerprint of the length, as CDK's Tanimoto needs. */
    private BitSet newBits() {
        return new BitSet(lengthInInts * 32);
    }

    public void generate(Molecule mol) throws MDGeneratorException {
        try {
            // on a copy with ring and aromaticity flags, so that aromatic and Kekulé forms agree
            IAtomContainer copy = mol.getAtomContainer().clone();
            Cycles.markRingAtomsAndBonds(copy);
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(copy);
            bits = newBits();
            bits.or(new CircularFingerprinter(CircularFingerprinter.CLASS_ECFP4, lengthInInts * 32).getBitFingerprint(copy).asBitSet());
        } catch (CDKException | CloneNotSupportedException | RuntimeException ex) {
            throw new MDGeneratorException("Cannot make the fingerprint: " + ex.getMessage());
        }
    }

    /** The fingerprint as ints, bit i of the fingerprint being bit i % 32 of int i / 32. */
    public int[] toIntArray() {
        int[] ints = new int[lengthInInts];
        for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
            ints[i / 32] |= 1 << (i % 32);
        }
        return ints;
    }

    public void fromIntArray(int[] ints) {
        bits = newBits();
        for (int i = 0; i < ints.length * 32; i++) {
            if ((ints[i / 32] & (1 << (i % 32))) != 0) {
                bits.set(i);
            }
        }
    }

    private float getTanimoto(ChemicalFingerprint other) {
        if (bits.isEmpty() && other.bits.isEmpty()) {
            return 1;
        }
        try {
            return Tanimoto.calculate(bits, other.bits);
        } catch (CDKException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /** 1 - Tanimoto coefficient. */
    public float getDissimilarity(ChemicalFingerprint other) {
        return 1 - getTanimoto(other);
    }

}
