/*
 * Gives each row a similarity score against the structure in the current query, so its value
 * depends on the query and not only on row data. init finds the entity's first structure field.
 * getValue takes the molecule core descriptor the query holds for that field and requires a
 * similarity-type JChem search. It then builds a dissimilarity calculator for the query molecule
 * and returns one minus the row molecule's dissimilarity. A missing piece, an all-data query or a
 * descriptor-generation failure gives null.
 */
package com.im.df.impl.db.field.extension.use;

import chemaxon.descriptors.MDGeneratorException;
import chemaxon.sss.search.JChemSearchOptions;
import chemaxon.struc.Molecule;

import com.google.common.collect.Sets;
import com.im.df.api.chem.ChemUtils;
import com.im.df.api.chem.DissimilarityCalculator;
import com.im.df.api.chem.DissimilarityCalculatorFactory;
import com.im.df.api.chem.Structure;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.impl.db.field.extension.ExtensionFieldHandler;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class SimilarityCalculator implements ExtensionFieldHandler {

    private DFField structField = null;

    @Override
    public void init(DFField field, Map<String, Object> config) {
        for (DFField fld : field.getEntity().getFields().getItems()) {
            if (DFFields.isStructure(fld)) {
                structField = fld;
                break;
            }
        }        
    }

    @Override
    public Class<?> getFieldClass() {
        return Double.class;
    }

    @Override
    public Set<DFField> getFieldDependencies(DFField field) {
        return structField != null ?  Sets.newHashSet(structField) : Collections.<DFField>emptySet();
    }

    @Override
    public Object getValue(Comparable<?> rowId, Map<String, Object> inputRowData, DFField field, DFTermExpression query) {
        // An all-data query carries no structure search to compare against, so no score is
        // produced.
        if (structField == null || query == null || query.isAllData()) {
            return null;
        }
        ChemUtils.MolCoreDescriptor core = ChemUtils.findMolCoreDescriptor(query, structField);
        if (core == null) {
            return null;
        }
        Map<String, Object> searchOpts = core.getSearchOptions();
        // The cast requires the options map to hold a JChemSearchOptions under
        // "jchemSearchOptions".
        JChemSearchOptions opts = (JChemSearchOptions) searchOpts.get("jchemSearchOptions");
        // only similarity (dissimilarity search type) queries produce a value
        if ( opts.getSearchType() != 3 ) {
            return null;
        }
        Structure struct = (Structure) inputRowData.get(structField.getId());
        if (struct == null) {
            return null;
        }
        Molecule queryMol = core.getMoleculeCore();
        DissimilarityCalculator calc = DissimilarityCalculatorFactory.create(
                structField.getEntity(), 
                queryMol, opts);
        if (calc == null) {
            return null;
        }
        Molecule mol = (Molecule) struct.getNative();
        try {
            // Turns dissimilarity into similarity: a dissimilarity of 0.25 gives 0.75, and a
            // dissimilarity of 0 gives 1.0.
            return 1.0 - calc.calculateDissimilarity(mol);
        } catch (MDGeneratorException ex) {
            return null;
        }
    }

    @Override
    public boolean isQueryDependent() {
        return true;
    }

}
