package com.im.df.api.chem;

import chemaxon.sss.search.JChemSearchOptions;
import chemaxon.struc.Molecule;

import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.Operators;
import com.im.df.query.JChemSearchConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for the structure conditions of queries.
 */
public final class ChemUtils {

    /**
     * Only static helpers; no instances.
     */
    private ChemUtils() {
    }

    /**
     * The query structure of a structure search condition and the options of the search.
     */
    public static final class MolCoreDescriptor {

        private final Molecule moleculeCore;
        private final Map<String, Object> searchOptions;

        /**
         * Package private, so only code of this package makes descriptors.
         */
        MolCoreDescriptor(Molecule moleculeCore, Map<String, Object> searchOptions) {
            this.moleculeCore = moleculeCore;
            this.searchOptions = searchOptions;
        }

        public Molecule getMoleculeCore() {
            return moleculeCore;
        }

        /**
         * @return the options of the condition; "jchemSearchOptions" holds the JChemSearchOptions
         */
        public Map<String, Object> getSearchOptions() {
            return searchOptions;
        }
    }

    /**
     * @return the first structure search condition on the field in the query (through AND and OR),
     * or null when there is none
     */
    public static MolCoreDescriptor findMolCoreDescriptor(DFTermExpression query, DFField field) {
        // A query that finds all data holds no condition to look into.
        if (query.isAllData()) {
            return null;
        }
        // AND and OR are searched depth first; the first operand holding a structure condition
        // wins and the rest are not looked at.
        if (DFTermExpressions.isLogical(query)) {
            for (DFTerm t : query.getOperands()) {
                MolCoreDescriptor found = findMolCoreDescriptor((DFTermExpression) t, field);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        DFOperator op = query.getOperator();
        // Conditions on other fields, or with operators that are not structural, are no structure
        // search.
        if (!field.equals(DFTermExpressions.getField(query)) || !Operators.getAllStructural(field).contains(op)) {
            return null;
        }
        // The first value of the condition is the query structure.
        Structure s = (Structure) DFTermExpressions.getValues(query, field.getConvertor()).get(0);
        // A copy, so the defaults added below leave the options of the query unchanged.
        Map<String, Object> options = new HashMap<>(query.getOptions());
        // Missing or wrongly typed search options are replaced: similarity search for the
        // similarity operator, substructure search for every other structural operator.
        if (!(options.get(JChemSearchConstants.JCHEM_SEARCH_OPTIONS) instanceof JChemSearchOptions)) {
            options.put(JChemSearchConstants.JCHEM_SEARCH_OPTIONS, new JChemSearchOptions(
                    op == Operators.SIMILARITY ? JChemSearchOptions.SIMILARITY : JChemSearchOptions.SUBSTRUCTURE));
        }
        // The native form must be a Molecule, otherwise the cast throws ClassCastException.
        return new MolCoreDescriptor((Molecule) s.getNative(), options);
    }
}
