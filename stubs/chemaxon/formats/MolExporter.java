/*
 * Stand-in for the outside chemistry toolkit: writes a molecule as text with CDK.
 * Formats: "smiles"/"smi" and MDL "mol"/"sdf" (a reaction is written as an MDL
 * $RXN file). Text after a colon in a format name (format options) is ignored.
 */
package chemaxon.formats;

import chemaxon.struc.Molecule;
import chemaxon.struc.RxnMolecule;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Locale;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.io.IChemObjectWriter;
import org.openscience.cdk.io.MDLRXNWriter;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

public class MolExporter {

    public static String exportToFormat(Molecule mol, String format) throws IOException {
        if (mol == null) {
            throw new IOException("No molecule to export");
        }
        String fmt = format == null ? "" : format.toLowerCase(Locale.ROOT);
        int colon = fmt.indexOf(':');
        if (colon >= 0) {
            fmt = fmt.substring(0, colon);
        }
        try {
            switch (fmt) {
                case "smiles":
                case "smi":
                    SmilesGenerator generator = new SmilesGenerator(SmiFlavor.Default | SmiFlavor.UseAromaticSymbols);
                    if (mol instanceof RxnMolecule) {
                        return generator.create(((RxnMolecule) mol).getReaction());
                    }
                    return generator.create(mol.getAtomContainer());
                case "mol":
                case "rxn":
                    return writeMdl(mol);
                case "sdf":
                    return writeMdl(mol) + "$$$$\n";
                default:
                    throw new MolFormatException("Unknown format: " + format);
            }
        } catch (CDKException ex) {
            throw new IOException("Cannot write " + format + ": " + ex.getMessage(), ex);
        }
    }

    private static String writeMdl(Molecule mol) throws CDKException, IOException {
        StringWriter out = new StringWriter();
        IChemObject object;
        IChemObjectWriter writer;
        if (mol instanceof RxnMolecule) {
            object = ((RxnMolecule) mol).getReaction();
            writer = new MDLRXNWriter(out);
        } else {
            object = mol.getAtomContainer();
            writer = new MDLV2000Writer(out);
        }
        try (writer) {
            writer.write(object);
        }
        return out.toString();
    }

}
