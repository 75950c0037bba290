package com.im.df.api.dml;

/**
 * The errors found in the terms of a query.
 */
public interface TermErrors {

    boolean hasErrors();

    Iterable<DFTerm> getWrongTerms();

    /**
     * Gives the messages of one term, or an empty list when it has none.
     */
    Iterable<String> getErrorsFor(DFTerm term);
}
