/*
 * Stand-in for the outside chemistry toolkit: the structure search engine over a
 * structure table (see UpdateHandler). It reads the rows of the table and keeps
 * the cd_id of those that match the query structure: a substructure search by
 * CDK's substructure matching, a similarity search by the Tanimoto coefficient of
 * the fingerprints stored in the cd_fp columns (ChemicalFingerprint) against the
 * dissimilarity threshold of the options. The dissimilarity metrics of a table are
 * kept nowhere, so the ones it reads are empty.
 */
package chemaxon.jchem.db;

import chemaxon.descriptors.ChemicalFingerprint;
import chemaxon.descriptors.MDGeneratorException;
import chemaxon.formats.MolImporter;
import chemaxon.sss.search.JChemSearchOptions;
import chemaxon.struc.Molecule;
import chemaxon.util.ConnectionHandler;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.Pattern;

public class JChemSearch {

    private ConnectionHandler connectionHandler;
    private String structureTable;
    private Molecule queryStructure;
    private JChemSearchOptions searchOptions;
    private int[] results = new int[0];

    public JChemSearch() {
    }

    /**
     * The dissimilarity metrics stored with a structure table. The stand-in has none.
     */
    public static class DissimilarityMetrics {
    }

    /**
     * Reads the dissimilarity metrics of a structure table indexed by a cartridge index table.
     * The stand-in stores no metrics and answers an empty set of them.
     */
    public static DissimilarityMetrics getDissimilarityMetrics(ConnectionHandler conh, String indexTable,
            String structureTable, String structureColumn) throws SQLException {
        return new DissimilarityMetrics();
    }

    /** The handler on the property table of the structure table. */
    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    /** @param structureTable "SCHEMA.TABLE" or "TABLE" */
    public void setStructureTable(String structureTable) {
        this.structureTable = structureTable;
    }

    public void setQueryStructure(Molecule queryStructure) {
        this.queryStructure = queryStructure;
    }

    public void setSearchOptions(JChemSearchOptions searchOptions) {
        this.searchOptions = searchOptions;
    }

    /**
     * Runs the search.
     *
     * @throws SQLException when the table cannot be read, or a structure of it or the query
     * cannot be taken
     */
    public void run() throws SQLException {
        // This stub runs every search type other than SIMILARITY as a substructure search. JChem
        // also runs exact, full and superstructure searches, each by its own rules.
        boolean similarity = searchOptions.getSearchType() == JChemSearchOptions.SIMILARITY;
        int ints = Integer.parseInt(new DatabaseProperties(connectionHandler).getTableSettings(UpdateHandler.name(structureTable))
                .getOrDefault(UpdateHandler.FP_INTS, "0"));
        ChemicalFingerprint queryFp = new ChemicalFingerprint(ints);
        Pattern pattern = null;
        try {
            if (similarity) {
                queryFp.generate(queryStructure);
            } else {
                pattern = Pattern.findSubstructure(prepare(queryStructure.getAtomContainer()));
            }
        } catch (MDGeneratorException | CDKException ex) {
            throw new SQLException("Cannot take the query structure: " + ex.getMessage(), ex);
        }
        StringBuilder sql = new StringBuilder("SELECT cd_id, cd_structure");
        for (int i = 1; i <= ints; i++) {
            sql.append(", cd_fp").append(i);
        }
        List<Integer> hits = new ArrayList<>();
        try (Statement st = connectionHandler.getConnection().createStatement();
                ResultSet rs = st.executeQuery(sql.append(" FROM ").append(structureTable).append(" ORDER BY cd_id").toString())) {
            while (rs.next()) {
                String text = rs.getString(2);
                if (text == null) {
                    continue;
                }
                boolean match;
                if (similarity) {
                    int[] fp = new int[ints];
                    for (int i = 0; i < ints; i++) {
                        fp[i] = rs.getInt(3 + i);
                    }
                    ChemicalFingerprint rowFp = new ChemicalFingerprint(ints);
                    rowFp.fromIntArray(fp);
                    match = queryFp.getDissimilarity(rowFp) <= searchOptions.getDissimilarityThreshold();
                } else {
                    try {
                        match = pattern.matches(prepare(MolImporter.importMol(text).getAtomContainer()));
                    } catch (IOException | CDKException ex) {
                        throw new SQLException("Cannot read the structure of row " + rs.getInt(1) + ": " + ex.getMessage(), ex);
                    }
                }
                if (match) {
                    hits.add(rs.getInt(1));
                }
            }
        }
        results = hits.stream().mapToInt(Integer::intValue).toArray();
    }

    /** @return the cd_id of the hits of the last run, in ascending order */
    public int[] getResults() {
        return results.clone();
    }

    /** A copy with ring and aromaticity flags, so that aromatic and Kekulé forms match. */
    private static IAtomContainer prepare(IAtomContainer mol) throws CDKException {
        IAtomContainer copy;
        try {
            copy = mol.clone();
        } catch (CloneNotSupportedException ex) {
            throw new CDKException("Cannot copy molecule", ex);
        }
        Cycles.markRingAtomsAndBonds(copy);
        new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(copy);
        return copy;
    }

}
