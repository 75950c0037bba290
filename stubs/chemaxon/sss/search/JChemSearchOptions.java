/*
 * Stand-in for the outside chemistry toolkit: the options of a structure search:
 * the search type (the toolkit's codes; 3 is a similarity search) and, for a
 * similarity search, the highest dissimilarity (1 - Tanimoto) a hit may have.
 */
package chemaxon.sss.search;

public class JChemSearchOptions {

    public static final int SUBSTRUCTURE = 1;
    public static final int SIMILARITY = 3;

    private final int searchType;
    private float dissimilarityThreshold;

    public JChemSearchOptions(int searchType) {
        this.searchType = searchType;
    }

    public int getSearchType() {
        return searchType;
    }

    public float getDissimilarityThreshold() {
        return dissimilarityThreshold;
    }

    public void setDissimilarityThreshold(float dissimilarityThreshold) {
        this.dissimilarityThreshold = dissimilarityThreshold;
    }

}
