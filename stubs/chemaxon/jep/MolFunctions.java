/*
 * Stand-in for the outside chemistry toolkit: the functions of the chemical terms
 * stand-in. The molecule functions are computed with CDK; counts are Integer,
 * masses Double, the largest fragment a Molecule, formula, composition and SMILES String (canonical only for the
 * framework, which has no stereo: canonical stereo SMILES would need CDK's InChI
 * module). The calculator plugin functions (logP, logD, pKa, TPSA, ...) are
 * licensed products: they are named here only so that expressions using them
 * parse, and are never computed.
 */
package chemaxon.jep;

import chemaxon.nfunk.jep.ParseException;
import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.graph.invariant.Canon;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IElement;
import org.openscience.cdk.interfaces.IIsotope;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.stereo.Stereocenters;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

final class MolFunctions {

    private interface Computation {
        Object compute(IAtomContainer mol, double[] args) throws CDKException;
    }

    static final class Function {
        final String name;
        final int minArgs;
        final int maxArgs;
        /** Licensed product needed, or null for a function computed here. */
        final String product;
        private final Computation computation;

        Function(String name, int minArgs, int maxArgs, String product, Computation computation) {
            this.name = name;
            this.minArgs = minArgs;
            this.maxArgs = maxArgs;
            this.product = product;
            this.computation = computation;
        }

        Object compute(Data data, double[] args) throws ParseException {
            if (computation == null) {
                throw new ParseException("Function " + name + " is not available");
            }
            try {
                return computation.compute(data.molecule(), args);
            } catch (CDKException | RuntimeException ex) {
                throw new ParseException("Function " + name + " failed: " + ex.getMessage());
            }
        }
    }

    /**
     * The molecule an expression is evaluated on: a copy, prepared once with ring
     * and aromaticity flags.
     */
    static final class Data {
        private final IAtomContainer original;
        private IAtomContainer prepared;

        Data(IAtomContainer original) {
            this.original = original;
        }

        IAtomContainer molecule() throws CDKException {
            if (prepared == null) {
                try {
                    prepared = original.clone();
                } catch (CloneNotSupportedException ex) {
                    throw new CDKException("Cannot copy molecule", ex);
                }
                Cycles.markRingAtomsAndBonds(prepared);
                new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(prepared);
            }
            return prepared;
        }
    }

    private static final Map<String, Function> FUNCTIONS = new HashMap<>();

    static {
        add("atomCount", 0, 1, MolFunctions::atomCount);
        add("heavyAtomCount", 0, 0, (m, a) -> heavyAtomCount(m));
        add("bondCount", 0, 0, (m, a) -> m.getBondCount() + implicitHydrogens(m));
        add("ringCount", 0, 0, (m, a) -> Cycles.sssr(m).numberOfCycles());
        add("aromaticRingCount", 0, 0, (m, a) -> aromaticRingCount(m));
        add("aliphaticRingCount", 0, 0, (m, a) -> Cycles.sssr(m).numberOfCycles() - aromaticRingCount(m));
        add("donorCount", 0, 0, (m, a) -> donorCount(m));
        add("acceptorCount", 0, 0, (m, a) -> acceptorCount(m));
        add("rotatableBondCount", 0, 0, (m, a) -> rotatableBondCount(m));
        add("chiralCenterCount", 0, 0, (m, a) -> chiralCenterCount(m));
        add("asymmetricAtomCount", 0, 0, (m, a) -> asymmetricAtomCount(m));
        add("fragmentCount", 0, 0, (m, a) -> ConnectivityChecker.partitionIntoMolecules(m).getAtomContainerCount());
        add("largestFragment", 0, 0, (m, a) -> largestFragment(m));
        add("formalCharge", 0, 0, (m, a) -> AtomContainerManipulator.getTotalFormalCharge(m));
        add("mass", 0, 0, (m, a) -> AtomContainerManipulator.getMass(m, AtomContainerManipulator.MolWeight));
        add("molWeight", 0, 0, (m, a) -> AtomContainerManipulator.getMass(m, AtomContainerManipulator.MolWeight));
        add("exactMass", 0, 0, (m, a) -> AtomContainerManipulator.getMass(m, AtomContainerManipulator.MonoIsotopic));
        add("formula", 0, 0, (m, a) -> formula(m));
        add("molFormula", 0, 0, (m, a) -> formula(m));
        add("composition", 0, 0, (m, a) -> composition(m));
        add("smiles", 0, 0, (m, a) -> smiles(m, SmiFlavor.Default));
        add("bmf", 0, 0, (m, a) -> smiles(framework(m), SmiFlavor.Unique));
        add("murckoFramework", 0, 0, (m, a) -> smiles(framework(m), SmiFlavor.Unique));

        plugin("logP", 0, 0, "LogP Plugin");
        plugin("logD", 0, 1, "LogD Plugin");
        plugin("logS", 0, 1, "Solubility Plugin");
        plugin("tpsa", 0, 0, "Polar Surface Area Plugin");
        plugin("topologicalPolarSurfaceArea", 0, 0, "Polar Surface Area Plugin");
        plugin("acidicpKa", 0, 1, "pKa Plugin");
        plugin("basicpKa", 0, 1, "pKa Plugin");
        plugin("refractivity", 0, 0, "Refractivity Plugin");
        plugin("cnsMpoScore", 0, 0, "CNS MPO Plugin");
        plugin("iupacName", 0, 0, "Naming Plugin");
        plugin("traditionalName", 0, 0, "Naming Plugin");
        plugin("hergActivity", 0, 0, "hERG Plugin");
    }

    private MolFunctions() {
    }

    private static void add(String name, int minArgs, int maxArgs, Computation computation) {
        FUNCTIONS.put(name.toLowerCase(Locale.ROOT), new Function(name, minArgs, maxArgs, null, computation));
    }

    private static void plugin(String name, int minArgs, int maxArgs, String product) {
        FUNCTIONS.put(name.toLowerCase(Locale.ROOT), new Function(name, minArgs, maxArgs, product, null));
    }

    /** Looks a function up by name, ignoring case; null when there is none. */
    static Function find(String name) {
        return FUNCTIONS.get(name.toLowerCase(Locale.ROOT));
    }

    // computations

    private static int hydrogens(IAtom atom) {
        Integer h = atom.getImplicitHydrogenCount();
        return h == null ? 0 : h;
    }

    private static int atomicNumber(IAtom atom) {
        Integer z = atom.getAtomicNumber();
        return z == null ? 0 : z;
    }

    private static int implicitHydrogens(IAtomContainer m) {
        int n = 0;
        for (IAtom atom : m.atoms()) {
            n += hydrogens(atom);
        }
        return n;
    }

    /** All atoms, hydrogens included; with an argument, the atoms of that atomic number. */
    private static Object atomCount(IAtomContainer m, double[] args) {
        if (args.length == 0) {
            return m.getAtomCount() + implicitHydrogens(m);
        }
        int z = (int) args[0];
        int n = z == 1 ? implicitHydrogens(m) : 0;
        for (IAtom atom : m.atoms()) {
            if (atomicNumber(atom) == z) {
                n++;
            }
        }
        return n;
    }

    private static int heavyAtomCount(IAtomContainer m) {
        int n = 0;
        for (IAtom atom : m.atoms()) {
            if (atomicNumber(atom) > 1) {
                n++;
            }
        }
        return n;
    }

    private static int heavyDegree(IAtomContainer m, IAtom atom) {
        int n = 0;
        for (IAtom nbr : m.getConnectedAtomsList(atom)) {
            if (atomicNumber(nbr) > 1) {
                n++;
            }
        }
        return n;
    }

    private static int attachedHydrogens(IAtomContainer m, IAtom atom) {
        int n = hydrogens(atom);
        for (IAtom nbr : m.getConnectedAtomsList(atom)) {
            if (atomicNumber(nbr) == 1) {
                n++;
            }
        }
        return n;
    }

    private static int aromaticRingCount(IAtomContainer m) {
        int n = 0;
        for (int[] path : Cycles.sssr(m).paths()) {
            boolean aromatic = true;
            for (int i = 0; i + 1 < path.length && aromatic; i++) {
                aromatic = m.getBond(m.getAtom(path[i]), m.getAtom(path[i + 1])).isAromatic();
            }
            if (aromatic) {
                n++;
            }
        }
        return n;
    }

    /** Nitrogen and oxygen atoms with at least one hydrogen. */
    private static int donorCount(IAtomContainer m) {
        int n = 0;
        for (IAtom atom : m.atoms()) {
            int z = atomicNumber(atom);
            if ((z == 7 || z == 8) && attachedHydrogens(m, atom) > 0) {
                n++;
            }
        }
        return n;
    }

    /** Nitrogen and oxygen atoms without a positive charge. */
    private static int acceptorCount(IAtomContainer m) {
        int n = 0;
        for (IAtom atom : m.atoms()) {
            int z = atomicNumber(atom);
            Integer charge = atom.getFormalCharge();
            if ((z == 7 || z == 8) && (charge == null || charge <= 0)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Single bonds outside rings between two non-terminal heavy atoms, neither of
     * them in a triple bond.
     */
    private static int rotatableBondCount(IAtomContainer m) {
        int n = 0;
        for (IBond bond : m.bonds()) {
            if (bond.getOrder() != IBond.Order.SINGLE || bond.isInRing() || bond.isAromatic()) {
                continue;
            }
            boolean rotatable = true;
            for (IAtom atom : bond.atoms()) {
                rotatable &= atomicNumber(atom) > 1 && heavyDegree(m, atom) > 1 && !inTripleBond(m, atom);
            }
            if (rotatable) {
                n++;
            }
        }
        return n;
    }

    private static boolean inTripleBond(IAtomContainer m, IAtom atom) {
        for (IBond bond : m.getConnectedBondsList(atom)) {
            if (bond.getOrder() == IBond.Order.TRIPLE) {
                return true;
            }
        }
        return false;
    }

    /** Tetrahedral atoms that can be stereocentres, including ring (cis/trans) centres. */
    private static int chiralCenterCount(IAtomContainer m) {
        Stereocenters centres = Stereocenters.of(m);
        int n = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (centres.elementType(i) == Stereocenters.Type.Tetracoordinate && centres.isStereocenter(i)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Atoms with four single-bonded neighbours that all differ: at most one
     * hydrogen and no two heavy neighbours in the same symmetry class.
     */
    private static int asymmetricAtomCount(IAtomContainer m) {
        long[] classes = Canon.symmetry(m, GraphUtil.toAdjList(m));
        int n = 0;
        for (IAtom atom : m.atoms()) {
            List<IBond> bonds = m.getConnectedBondsList(atom);
            if (bonds.size() + hydrogens(atom) != 4 || attachedHydrogens(m, atom) > 1) {
                continue;
            }
            Set<Long> seen = new HashSet<>();
            boolean distinct = true;
            for (IBond bond : bonds) {
                IAtom nbr = bond.getOther(atom);
                distinct &= bond.getOrder() == IBond.Order.SINGLE
                        && (atomicNumber(nbr) == 1 || seen.add(classes[m.indexOf(nbr)]));
            }
            if (distinct) {
                n++;
            }
        }
        return n;
    }

    /** The fragment with the most atoms (the first of them on a tie), as a new molecule. */
    private static Molecule largestFragment(IAtomContainer m) {
        IAtomContainer largest = null;
        for (IAtomContainer f : ConnectivityChecker.partitionIntoMolecules(m).atomContainers()) {
            if (largest == null || f.getAtomCount() > largest.getAtomCount()) {
                largest = f;
            }
        }
        return new Molecule(largest == null ? m.getBuilder().newAtomContainer() : largest);
    }

    private static String formula(IAtomContainer m) {
        return MolecularFormulaManipulator.getString(MolecularFormulaManipulator.getMolecularFormula(m));
    }

    /** Mass percentage of each element, carbon and hydrogen first, the rest by symbol. */
    private static String composition(IAtomContainer m) {
        IMolecularFormula formula = MolecularFormulaManipulator.getMolecularFormula(m);
        double total = MolecularFormulaManipulator.getMass(formula, MolecularFormulaManipulator.MolWeight);
        List<String> symbols = new ArrayList<>();
        for (IElement element : MolecularFormulaManipulator.elements(formula)) {
            symbols.add(element.getSymbol());
        }
        symbols.sort((a, b) -> {
            int ra = a.equals("C") ? 0 : a.equals("H") ? 1 : 2;
            int rb = b.equals("C") ? 0 : b.equals("H") ? 1 : 2;
            return ra != rb ? ra - rb : a.compareTo(b);
        });
        IChemObjectBuilder builder = m.getBuilder();
        StringBuilder sb = new StringBuilder();
        for (String symbol : symbols) {
            IMolecularFormula part = builder.newInstance(IMolecularFormula.class);
            part.addIsotope(builder.newInstance(IIsotope.class, symbol),
                    MolecularFormulaManipulator.getElementCount(formula, symbol));
            double mass = MolecularFormulaManipulator.getMass(part, MolecularFormulaManipulator.MolWeight);
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(String.format(Locale.ROOT, "%s %.2f%%", symbol, 100 * mass / total));
        }
        return sb.toString();
    }

    private static String smiles(IAtomContainer m, int flavor) throws CDKException {
        return new SmilesGenerator(flavor | SmiFlavor.UseAromaticSymbols).create(m);
    }

    /**
     * Ring systems and the chains linking them: atoms outside rings with at most
     * one heavy neighbour are cut off until none is left; each cut bond becomes
     * hydrogens on the atom that stays.
     */
    private static IAtomContainer framework(IAtomContainer m) throws CDKException {
        IAtomContainer f;
        try {
            f = m.clone();
        } catch (CloneNotSupportedException ex) {
            throw new CDKException("Cannot copy molecule", ex);
        }
        f.setStereoElements(new ArrayList<>());
        boolean removed = true;
        while (removed) {
            removed = false;
            for (IAtom atom : toList(f)) {
                if (atomicNumber(atom) == 1 || (!atom.isInRing() && heavyDegree(f, atom) <= 1)) {
                    for (IBond bond : f.getConnectedBondsList(atom)) {
                        IAtom other = bond.getOther(atom);
                        other.setImplicitHydrogenCount(hydrogens(other) + bond.getOrder().numeric());
                    }
                    f.removeAtom(atom);
                    removed = true;
                }
            }
        }
        return f;
    }

    private static List<IAtom> toList(IAtomContainer m) {
        List<IAtom> atoms = new ArrayList<>();
        for (IAtom atom : m.atoms()) {
            atoms.add(atom);
        }
        return atoms;
    }

}
