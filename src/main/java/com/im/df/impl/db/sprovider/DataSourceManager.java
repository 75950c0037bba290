/*
 * Hands out JDBC data sources built from properties and disposes of them, in one of two modes
 * fixed for the JVM. getInstance picks the mode once from a system property, and callers pair each
 * createDataSource with one destroyDataSource on the Ref it returned. In the creating mode each
 * request builds, tests and later closes its own data source. In the reusing mode, requests with
 * equal filtered connection properties share one data source, which is reference-counted and
 * closed when its last Ref is destroyed.
 */
package com.im.df.impl.db.sprovider;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.im.commons.db.InitializationException;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Manages lifecycle of BaseDataSource instances, possibly reusing old ones.
 */
abstract class DataSourceManager {
    private static final Logger LOG = Logger.getLogger(DataSourceManager.class.getName());
    private static final Logger TIMER = Logger.getLogger("TIMER");
    /**
     * True only when the system property "ijc.reuse.datasource" is "true", ignoring case. It is
     * read once at class load, so later changes to the property do not switch modes.
     */
    private static final boolean REUSE = Boolean.getBoolean("ijc.reuse.datasource");

    private static DataSourceManager instance = null;

    private DataSourceManager() {
    }


    /**
     * Synchronized so that concurrent first calls create just one manager, which is then returned
     * to every later caller.
     */
    public static synchronized DataSourceManager getInstance() {
        if (instance == null) {
            instance = REUSE ? new CacheDs() : new AlwaysCreateDs();
        }
        return instance;
    }

    /**
     * Creates (or reuses) BaseDataSource instance for given set of properties.
     *
     * @param props Properties responsable for DataSource creation.
     * @return ref to a BaseDataSource instance
     */
    public abstract Ref createDataSource(Properties props);

    /**
     * Destroys (or returns to pool) given BaseDataSource instance.
     *
     * @param ref reference obtained from {@link #createDataSource(java.util.Properties)}
     */
    public abstract void destroyDataSource(Ref ref);

    /**
     * Reference to BaseDataSource instance, see
     * {@link #createDataSource(java.util.Properties)}.
     */
    public static abstract class Ref {

        /**
         * @return underlying BaseDataSource instance.
         */
        public abstract BaseDataSource getDataSource();

        /**
         * Private, so only the nested Ref types can exist, which lets each destroyDataSource check
         * the concrete type it receives.
         */
        private Ref() {
        }
    }


    /**
     * Implementation of DataSourceManager SPI where every request for BaseDataSource
     * results in creation of new instance.
     */
    private static final class AlwaysCreateDs extends DataSourceManager {

        AlwaysCreateDs() {
        }

        /**
         * Returns null when no factory matches the properties; a failed connection test instead
         * closes the new data source and throws InitializationException.
         */
        public Ref createDataSource(final Properties props) {
            Preconditions.checkNotNull(props, "props");

            final DataSourceFactory dsf = DataSourceFactory.findDataSourceFactory(props);
            if (dsf == null) {
                LOG.log(Level.WARNING, "DataSourceFactory cannot be found for database URL: {0}\nEnsure that URL is correct and library supporting requested database type is on the classpath (e.g. Derby Support, Oracle Support, ...)", props.getProperty("database.url"));
                return null;
            }

            BaseDataSource bds = dsf.createDataSource(props);
            bds.setConnectionProperties(bds.filterConnectionProperties(props));

            // Opening and at once closing one connection proves the database is reachable, so a
            // bad URL or a stopped server fails here rather than at first use.
            try {
                Connection c = DataSourceUtils.doGetConnection(bds);
                c.close();
            } catch (SQLException sqle1) {
                LOG.log(Level.INFO, null, sqle1);
                try {
                    bds.close();
                } catch (SQLException sqle2) {
                    LOG.log(Level.INFO, null, sqle2);
                }
                // The connection SQLException is kept as the cause; a failure to close is only
                // logged so it cannot hide that cause.
                throw new InitializationException(NbBundle.getMessage(DataSourceManager.class, "MSG_unableGetConn_isDBRunning"), sqle1);
            }

            return new SimpleRef(bds);
        }

        /**
         * Closes the data source immediately; refs made by the other implementation are rejected,
         * and close errors are only logged.
         */
        public void destroyDataSource(final Ref ref) {
            Preconditions.checkNotNull(ref, "ref");
            Preconditions.checkArgument(ref instanceof SimpleRef, "Wrong ref type: " + ref.getClass());

            try {
                ref.getDataSource().close();
            } catch (SQLException ex) {
                LOG.log(Level.WARNING, null, ex);
            }
        }

        private static final class SimpleRef extends Ref {
            private final BaseDataSource dataSource;

            @Override
            public BaseDataSource getDataSource() {
                return dataSource;
            }

            private SimpleRef(BaseDataSource dataSource) {
                this.dataSource = Preconditions.checkNotNull(dataSource, "dataSource");
            }
        }

    }

    
    /** Implementation of data source reuse. */
    private static final class CacheDs extends DataSourceManager {

        CacheDs() {
        }

        public Ref createDataSource(final Properties props) {
            Preconditions.checkNotNull(props, "props");

            // Lookup, creation and counting all hold the cache lock, so two equal requests cannot
            // both miss and create separate data sources.
            synchronized (cache) {

                // A data source is built on every call, even on a cache hit, because its
                // filterConnectionProperties decides which properties form the key.
                final DataSourceFactory dsf = DataSourceFactory.findDataSourceFactory(props);
                BaseDataSource bds = dsf.createDataSource(props);
                Properties connectionProps = bds.filterConnectionProperties(props);
                ImmutableMap<String, String> key = Maps.fromProperties(connectionProps);
                ReusableRef dsRef = cache.get(key);
                // On a miss the data source is configured and tested as in the creating mode, and
                // a failed test throws before anything is cached.
                if (dsRef == null) {
                    bds.setConnectionProperties(connectionProps);
                    try {
                        Connection c = DataSourceUtils.doGetConnection(bds);
                        c.close();
                    } catch (SQLException sqle1) {
                        LOG.log(Level.INFO, null, sqle1);
                        try {
                            bds.close();
                        } catch (SQLException sqle2) {
                            LOG.log(Level.INFO, null, sqle2);
                        }
                        throw new InitializationException(NbBundle.getMessage(DataSourceManager.class, "MSG_unableGetConn_isDBRunning"), sqle1);
                    }

                    dsRef = new ReusableRef(bds, key);

                    cache.put(key, dsRef);
                }
                // Example: the first request for a key caches its ref and raises the count to 1;
                // an equal second request gets the same Ref with the count at 2.
                dsRef.inc();
                return dsRef;
            }
        }

        /**
         * Continuing the example: the first destroy lowers the count to 1 and keeps the data
         * source; the second reaches 0, removes the entry and closes it, so the next equal request
         * builds a new one.
         */
        public void destroyDataSource(final Ref ref) {
            Preconditions.checkNotNull(ref, "ref");
            Preconditions.checkArgument(ref instanceof ReusableRef, "Wrong ref type: " + ref.getClass());

            synchronized (cache) {
                ReusableRef dsRef = (ReusableRef) ref;
                if (dsRef.dec() == 0) {
                    cache.remove(dsRef.key());
                    try {
                        ref.getDataSource().close();
                    } catch (SQLException ex) {
                        LOG.log(Level.WARNING, null, ex);
                    }
                }
            }
        }

        /**
         * Keyed by immutable maps, so equal property sets find the same entry; an entry lives only
         * while its count is above zero.
         */
        private final Map<Map<String, String>, ReusableRef> cache = Maps.newHashMap();

        private static final class ReusableRef extends Ref {

            private final BaseDataSource dataSource;
            private final ImmutableMap<String, String> key;

            @Override
            public BaseDataSource getDataSource() {
                return dataSource;
            }

            ReusableRef(BaseDataSource dataSource, ImmutableMap<String, String> key) {
                this.dataSource = Preconditions.checkNotNull(dataSource, "dataSource");
                this.key = Preconditions.checkNotNull(key, "key");
            }

            public int inc() {
                Preconditions.checkState(refCount >= 0, "Inconsistent refCount: " + refCount);
                refCount++;
                LOG.log(Level.FINE, "CacheDsRef.inc(): refCount -> {0}; BaseDataSource: {1}", new Object[]{refCount, dataSource});
                TIMER.log(Level.FINE, "refCount", new Object[]{dataSource, refCount});
                return refCount;
            }

            /**
             * Requires a positive count, so destroying a ref more times than it was handed out
             * throws IllegalStateException rather than closing twice.
             */
            public int dec() {
                Preconditions.checkState(refCount > 0, "Inconsistent refCount: " + refCount);
                refCount--;
                LOG.log(Level.FINE, "CacheDsRef.dec(): refCount -> {0}; BaseDataSource: {1}", new Object[]{refCount, dataSource});
                TIMER.log(Level.FINE, "refCount", new Object[]{dataSource, refCount});
                return refCount;
            }

            public ImmutableMap<String, String> key() {
                return key;
            }

            /**
             * Counts the outstanding Refs for this data source; inc and dec run only inside
             * synchronized blocks on the cache.
             */
            private int refCount = 0;
        }
    }

}
