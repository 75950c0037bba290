package com.im.ijcs.api.ddl;

import chemaxon.descriptors.MolecularDescriptor;
import chemaxon.jchem.db.JChemSearch;

import com.im.commons.db.JChemTableUpdater;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;

import java.util.List;

/**
 * The table sets of the database of a schema and what is asked of their tables.
 */
public interface JChemTableManager {

    DBItemsCache getDBItemsCache();

    /**
     * @return a text telling how many rows each table of the table set has
     */
    String generateTableStatistics(TableSetInfo tsi);

    /**
     * @param schema        DB schema of the property table
     * @param propertyTable JChem property table
     * @return the upgrade actions of the property table and its structure tables, on a connection
     *         the caller closes (getConnectionHandler().close())
     */
    JChemTableUpdater createJChemTableUpdater(String schema, String propertyTable);

    /**
     * @return the molecular descriptors installed on the structure table of the table set
     */
    List<MolecularDescriptor> retrieveMolecularDescriptors(AbstractJChemTableSetInfo tsi);

    /**
     * @return the dissimilarity metrics stored with the structure table of the table set
     */
    JChemSearch.DissimilarityMetrics retrieveDissimilarityMetrics(AbstractJChemTableSetInfo tsi);
}
