package com.im.df.api.chem;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.io.IOException;
import java.util.Objects;

/**
 * Structure backed by the chemistry toolkit's Molecule. Created from text it keeps
 * that text and reads the molecule only when asked; created from a molecule it
 * writes the text (a molfile) only when asked.
 */
public class MarvinStructure implements Structure {

    /**
     * Exactly one of the two fields is set by each constructor; the other is filled on first use.
     */
    private String encoded;
    private Molecule mol;

    /**
     * Null is rejected here, since getEncodedMol would otherwise have nothing to write.
     */
    public MarvinStructure(Molecule mol) {
        this.mol = Objects.requireNonNull(mol, "mol");
    }

    /**
     * Joins the molecules into one, each as a separate fragment; null elements are skipped.
     */
    public MarvinStructure(Molecule[] mols) {
        // An empty array, or one holding only nulls, gives an empty molecule.
        Molecule joined = new Molecule();
        for (Molecule m : mols) {
            if (m != null) {
                joined.fuse(m);
            }
        }
        this.mol = joined;
    }

    /**
     * @param encoded SMILES or molfile text
     * @param check true to read the text now, so that text that is no structure is
     * rejected here; false to read it only when the molecule is first needed
     * @throws IllegalArgumentException when check is true and the text cannot be read
     */
    public MarvinStructure(String encoded, boolean check) {
        this.encoded = Objects.requireNonNull(encoded, "encoded");
        if (check) {
            // Reads the text now and keeps the molecule, so bad text fails here.
            getNative();
        }
    }

    /**
     * Bad text is reported only at the first call of getNative.
     */
    public MarvinStructure(String encoded) {
        this(encoded, false);
    }

    /**
     * The molecule, read from the encoded text on first use. The same instance is
     * returned each time, so changes to it are seen by later callers, but not by
     * getEncodedMol once that text exists.
     *
     * @throws IllegalArgumentException when the encoded text cannot be read
     */
    @Override
    public synchronized Molecule getNative() {
        // Synchronized, so concurrent callers read the text once and share one molecule.
        if (mol == null) {
            try {
                // A failed read leaves mol null, so each later call reads again and throws again.
                mol = MolImporter.importMol(encoded);
            } catch (MolFormatException ex) {
                throw new IllegalArgumentException("Cannot read structure: " + ex.getMessage(), ex);
            }
        }
        return mol;
    }

    /**
     * The text this structure was created with, or else the molecule written as a molfile.
     *
     * @throws IllegalStateException when the molecule cannot be written
     */
    @Override
    public synchronized String getEncodedMol() {
        if (encoded == null) {
            try {
                // Written once; changes made to the molecule later do not show in this text.
                encoded = MolExporter.exportToFormat(mol, "mol");
            } catch (IOException ex) {
                throw new IllegalStateException("Cannot write structure: " + ex.getMessage(), ex);
            }
        }
        return encoded;
    }

}
