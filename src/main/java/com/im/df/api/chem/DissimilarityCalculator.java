package com.im.df.api.chem;

import chemaxon.descriptors.MDGeneratorException;
import chemaxon.struc.Molecule;

/**
 * The dissimilarity of molecules to the query structure of a similarity search.
 */
public interface DissimilarityCalculator {

    /**
     * @return the dissimilarity of the molecule to the query, from 0 (same) to 1
     * @throws MDGeneratorException when the descriptor of the molecule cannot be made
     */
    double calculateDissimilarity(Molecule mol) throws MDGeneratorException;
}
