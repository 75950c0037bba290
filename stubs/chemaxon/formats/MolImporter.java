/*
 * Stand-in for the outside chemistry toolkit: reads a molecule from text with CDK.
 * Formats: SMILES ("smiles", "smi", reaction SMILES give an RxnMolecule) and
 * MDL molfiles ("mol", "sdf", "rxn"; V2000, V3000 and $RXN). Text after a colon in
 * a format name (format options) is ignored.
 */
package chemaxon.formats;

import chemaxon.struc.Molecule;
import chemaxon.struc.RxnMolecule;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.ISimpleChemObjectReader;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public class MolImporter {

    /**
     * Reads a molecule, guessing the format: molfile text when it has a "V2000",
     * "V3000" or "M  END" line marker (or starts with "$RXN"), SMILES otherwise.
     */
    public static Molecule importMol(String text) throws MolFormatException {
        if (text == null) {
            throw new MolFormatException("No molecule text");
        }
        boolean molfile = text.startsWith("$RXN") || text.contains("V2000")
                || text.contains("V3000") || text.contains("M  END");
        return importMol(text, molfile ? "mol" : "smiles");
    }

    public static Molecule importMol(String text, String format) throws MolFormatException {
        if (text == null) {
            throw new MolFormatException("No molecule text");
        }
        String fmt = format == null ? "" : format.toLowerCase(Locale.ROOT);
        int colon = fmt.indexOf(':');
        if (colon >= 0) {
            fmt = fmt.substring(0, colon);
        }
        switch (fmt) {
            case "smiles":
            case "smi":
                return readSmiles(text.trim());
            case "mol":
            case "sdf":
            case "rxn":
                return readMolfile(text);
            default:
                throw new MolFormatException("Unknown format: " + format);
        }
    }

    private static Molecule readSmiles(String smiles) throws MolFormatException {
        SmilesParser parser = new SmilesParser(SilentChemObjectBuilder.getInstance());
        // Anything after the first blank is a title or extension, not part of the structure.
        int blank = smiles.indexOf(' ');
        String head = blank < 0 ? smiles : smiles.substring(0, blank);
        try {
            if (head.indexOf('>') >= 0) {
                return new RxnMolecule(parser.parseReactionSmiles(smiles));
            }
            return new Molecule(parser.parseSmiles(smiles));
        } catch (CDKException ex) {
            throw new MolFormatException(ex.getMessage(), ex);
        }
    }

    private static Molecule readMolfile(String text) throws MolFormatException {
        IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();
        StringReader in = new StringReader(text);
        try {
            if (text.startsWith("$RXN")) {
                try (ISimpleChemObjectReader reader = new MDLRXNV2000Reader(in)) {
                    return new RxnMolecule(reader.read(builder.newReaction()));
                }
            }
            ISimpleChemObjectReader reader = text.contains("V3000") ? new MDLV3000Reader(in) : new MDLV2000Reader(in);
            try (reader) {
                IAtomContainer mol = reader.read(builder.newAtomContainer());
                if (mol == null) {
                    throw new MolFormatException("No molecule in molfile text");
                }
                return new Molecule(mol);
            }
        } catch (CDKException | IOException | RuntimeException ex) {
            if (ex instanceof MolFormatException) {
                throw (MolFormatException) ex;
            }
            throw new MolFormatException("Cannot read molfile: " + ex.getMessage(), ex);
        }
    }

}
