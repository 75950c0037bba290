package com.im.df.api.chem;

import chemaxon.descriptors.ChemicalFingerprint;
import chemaxon.descriptors.MDGeneratorException;
import chemaxon.sss.search.JChemSearchOptions;
import chemaxon.struc.Molecule;

import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.util.DIFUtilities;

/**
 * Makes the dissimilarity calculators of similarity searches on structure entities.
 */
public final class DissimilarityCalculatorFactory {

    private DissimilarityCalculatorFactory() {
    }

    /**
     * @return a calculator comparing the fingerprints (of the length the structure table keeps) of
     * molecules with the one of the query, as the similarity search of the table does; null when
     * the entity keeps no structure table or the query has no fingerprint
     */
    public static DissimilarityCalculator create(DFEntity entity, Molecule query, JChemSearchOptions options) {
        // Entities without a JChem structure table have no fingerprint length to compare with.
        JChemEntityCapability jchem = DIFUtilities.findCapability(entity, JChemEntityCapability.class);
        if (jchem == null) {
            return null;
        }
        // The same fingerprint length as the structure table, so the values agree with the table's
        // own similarity search.
        int ints = jchem.getNumberOfInts();
        ChemicalFingerprint queryFp = new ChemicalFingerprint(ints);
        // A query whose fingerprint cannot be made yields no calculator rather than an exception.
        try {
            queryFp.generate(query);
        } catch (MDGeneratorException ex) {
            return null;
        }
        // Each call makes a new fingerprint; when it cannot be made, MDGeneratorException goes to
        // the caller.
        return mol -> {
            ChemicalFingerprint fp = new ChemicalFingerprint(ints);
            fp.generate(mol);
            return queryFp.getDissimilarity(fp);
        };
    }
}
