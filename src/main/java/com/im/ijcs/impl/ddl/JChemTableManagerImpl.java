package com.im.ijcs.impl.ddl;

import chemaxon.descriptors.ChemicalFingerprint;
import chemaxon.descriptors.MolecularDescriptor;
import chemaxon.jchem.db.JChemSearch;

import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.JChemTableUpdater;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.ConnectionHandlerSupport;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.ijcs.api.ddl.JChemTableManager;

import java.util.List;

/**
 * The table manager of a database whose JChem structure tables are kept by the toolkit stand-in.
 */
public class JChemTableManagerImpl implements JChemTableManager {

    private final DatabasePlatformX platform;
    private DBItemsCache cache;

    public JChemTableManagerImpl(DatabasePlatformX platform) {
        this.platform = platform;
    }

    @Override
    public synchronized DBItemsCache getDBItemsCache() {
        // The cache is built on first use only. The method is synchronized so that concurrent
        // first calls create a single cache, which all callers then share.
        if (cache == null) {
            cache = new DBItemsCache(platform);
        }
        return cache;
    }

    @Override
    public String generateTableStatistics(TableSetInfo tsi) {
        StringBuilder sb = new StringBuilder();
        for (DBTableInfo t : tsi.getTableInfos()) {
            // This runs one COUNT(*) query per table, in the order getTableInfos gives. A table of
            // 12 rows adds its qualified name followed by ": 12 rows" and a newline. An empty
            // table set yields "".
            Long rows = platform.getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM " + t.schemaPlusTable(), Long.class);
            sb.append(t.schemaPlusTable()).append(": ").append(rows).append(" rows\n");
        }
        return sb.toString();
    }

    /**
     * The stand-in toolkit knows no table upgrades: the updater has no actions.
     */
    @Override
    public JChemTableUpdater createJChemTableUpdater(String schema, String propertyTable) {
        // The handler is given the property table name qualified by the schema.
        return new JChemTableUpdater(ConnectionHandlerSupport.prepareConnectionHandler(platform.getDataSource(),
                new SchemaQualifiedName(schema, propertyTable).toString()));
    }

    /**
     * The descriptor of a structure table is its fingerprint, of the length the table keeps.
     */
    @Override
    public List<MolecularDescriptor> retrieveMolecularDescriptors(AbstractJChemTableSetInfo tsi) {
        // The list always holds exactly one fingerprint, sized by the table set's getNumberOfInts.
        return List.of(new ChemicalFingerprint(tsi.getNumberOfInts()));
    }

    /**
     * No metrics are stored with tables of this database: an empty set of them.
     */
    @Override
    public JChemSearch.DissimilarityMetrics retrieveDissimilarityMetrics(AbstractJChemTableSetInfo tsi) {
        // Each call returns a new instance.
        return new JChemSearch.DissimilarityMetrics();
    }
}
