package com.im.commons.db.datasource;

import com.im.commons.db.DBType;
import java.util.Properties;

/**
 * Creates the data sources of one database engine.
 */
public final class DataSourceFactory {

    private final DBType dbType;

    private DataSourceFactory(DBType dbType) {
        this.dbType = dbType;
    }

    /**
     * The factory for the database URL of the properties (database.url).
     *
     * @return null when no engine supports the URL
     */
    public static DataSourceFactory findDataSourceFactory(Properties props) {
        String url = props.getProperty(BaseDataSource.URL);
        if (url != null) {
            // The first engine in declaration order whose type prefixes the URL is taken, so a
            // type that is a prefix of another shadows every later one.
            for (DBType type : DBType.values()) {
                if (url.startsWith(type.getType())) {
                    return new DataSourceFactory(type);
                }
            }
        }
        return null;
    }

    public DBType getDBType() {
        return dbType;
    }

    /**
     * A data source set up with the connection properties among the given ones. No connection is
     * opened.
     */
    public BaseDataSource createDataSource(Properties props) {
        BaseDataSource ds = new BaseDataSource();
        // Only the connection keys are stored; any other settings in the same properties are left
        // out.
        ds.setConnectionProperties(ds.filterConnectionProperties(props));
        return ds;
    }
}
