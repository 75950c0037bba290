/*
 * Stand-in for the outside chemistry toolkit: the structure search engine. Only
 * what the callers use is here: the dissimilarity metrics of a structure table.
 * The stand-in keeps no similarity data, so the metrics it reads are empty.
 */
package chemaxon.jchem.db;

import chemaxon.util.ConnectionHandler;

import java.sql.SQLException;

public class JChemSearch {

    private JChemSearch() {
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

}
