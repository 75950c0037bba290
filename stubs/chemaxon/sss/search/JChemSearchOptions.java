/*
 * Stand-in for the outside chemistry toolkit: the options of a structure search.
 * Only the search type is kept (the toolkit's codes; 3 is a similarity search).
 */
package chemaxon.sss.search;

public class JChemSearchOptions {

    private final int searchType;

    public JChemSearchOptions(int searchType) {
        this.searchType = searchType;
    }

    public int getSearchType() {
        return searchType;
    }

}
