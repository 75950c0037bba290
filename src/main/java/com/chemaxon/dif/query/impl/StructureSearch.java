package com.chemaxon.dif.query.impl;

import chemaxon.jchem.db.JChemSearch;
import chemaxon.sss.search.JChemSearchOptions;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.ConnectionHandlerSupport;
import com.im.df.api.chem.ChemUtils;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.query.JChemSearchConstants;
import java.util.ArrayList;
import java.util.List;
import javax.sql.DataSource;

/**
 * The structure search conditions of the query service, run by the toolkit's search on the
 * structure table of the field.
 */
final class StructureSearch {

    private StructureSearch() {
    }

    /**
     * @return the ids of the rows of the structure table of the field that the toolkit's search
     * finds for the structure condition
     */
    static List<Integer> find(DataSource dataSource, DFTermExpression expr, DFField field) {
        // Only entities of type DBEntityAbstractImpl carry table set info; any other entity fails
        // this cast with a ClassCastException.
        TableSetInfo tsi = ((DBEntityAbstractImpl) field.getEntity()).getTableSetInfo();
        // Only JChem table sets have a structure table, so other fields are rejected before any
        // search is built.
        if (!(tsi instanceof AbstractJChemTableSetInfo)) {
            throw new UnsupportedOperationException("Not a field of a structure table: " + field);
        }
        AbstractJChemTableSetInfo jtsi = (AbstractJChemTableSetInfo) tsi;
        ChemUtils.MolCoreDescriptor core = ChemUtils.findMolCoreDescriptor(expr, field);
        JChemSearch search = new JChemSearch();
        search.setStructureTable(jtsi.getJChemTableInfo().schemaPlusTable());
        search.setQueryStructure(core.getMoleculeCore());
        // The options must be stored under JCHEM_SEARCH_OPTIONS as JChemSearchOptions, or this
        // cast fails.
        search.setSearchOptions((JChemSearchOptions) core.getSearchOptions().get(JChemSearchConstants.JCHEM_SEARCH_OPTIONS));
        // The connection handler only exists inside this callback, so it is set right before run.
        ConnectionHandlerSupport.withConnectionHandler(dataSource, jtsi.getPropertyTable().toString(), conh -> {
            search.setConnectionHandler(conh);
            search.run();
        });
        // Boxed into a new list, in the order the search returns the ids.
        List<Integer> hits = new ArrayList<>();
        for (int id : search.getResults()) {
            hits.add(id);
        }
        return hits;
    }
}
