package com.im.ijcs.impl.ddl;

import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.ijcs.api.ddl.JChemTableManager;

/**
 * The table manager of a database without JChem structure tables.
 */
public class JChemTableManagerImpl implements JChemTableManager {

    private final DatabasePlatformX platform;
    private DBItemsCache cache;

    public JChemTableManagerImpl(DatabasePlatformX platform) {
        this.platform = platform;
    }

    @Override
    public synchronized DBItemsCache getDBItemsCache() {
        if (cache == null) {
            cache = new DBItemsCache(platform);
        }
        return cache;
    }

    @Override
    public String generateTableStatistics(TableSetInfo tsi) {
        StringBuilder sb = new StringBuilder();
        for (DBTableInfo t : tsi.getTableInfos()) {
            Long rows = platform.getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM " + t.schemaPlusTable(), Long.class);
            sb.append(t.schemaPlusTable()).append(": ").append(rows).append(" rows\n");
        }
        return sb.toString();
    }
}
