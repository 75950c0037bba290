/*
 * Holds the property keys that schema settings are stored under, a three-way show-option value and
 * the callback interface through which settings are read and rewritten. It also builds a schema
 * provider from that callback. The class keeps no state and cannot be instantiated;
 * createSchemaProvider hands the given PropsProvider to a new SchemaProviderImpl on each call.
 */
package com.im.df.impl.db.api;

import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFCapability;
import com.im.df.impl.db.sprovider.SchemaProviderImpl;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/** Provides read write access for schemas.
 */
public final class DBImplSchemaProvider {

    public static final String SCHEMA_ID = "schema.id";    

    public static final String SCHEMA_NAME = "schema.name";

    public static final String SCHEMA_AUTO_CONNECT = "schema.autoconnect";

    public static final String DATABASE_IS_LOCAL = "database.local";

    public static final String DATABASE_URL = "database.url";

    public static final String DATABASE_DRIVER = "database.driver";

    public static final String DATABASE_USERNAME = "database.username";

    public static final String DATABASE_PASSWORD = "database.password";

    public static final String DATABASE_SCHEMA = "database.schema";

    public static final String DATABASE_CATALOG = "database.catalog";
    
    public static final String IJC_LICENSE = "InstantJChem";

    public static final String IJC_USERNAME = "ijc.username";

    public static final String IJC_PASSWORD = "ijc.password";

    public static final String SERVER_SCHEMA_REFRESH_URL = "ijc.schema.refresh.url";

    public static final String SERVER_SCHEMA_REFRESH_ID = "ijc.schema.refresh.id";

    public static final String SERVER_SCHEMA_REFRESH_HTTP_WARNING = "ijc.schema.refresh.http.warning";

    public static final String SHOW_OPTIONS_IJCSERVER_USERNAME = "showoptions.ijcserver.username";

    public static final String SHOW_OPTIONS_IJC_USERNAME = "showoptions.ijc.username";

    public static final String DISABLE_REMEBER_IJC_PASSWORD = "disable.ijc.password";
    
    public static final String SHOW_OPTIONS_DB_USERNAME = "showoptions.db.username";

    public static final String SHOW_OPTIONS_MODE_SELECT = "showoptions.user-mode";

    public static final String SHOW_OPTIONS_MODE_ADMIN = "showoptions.user-mode.admin";

    /**
     * Three-way value for the show-option settings, where DEFAULT defers to whatever default
     * applies instead of forcing a choice.
     */
    public static enum ShowOpts {

        /** Do NOT show this */
        NEVER,
        /** DO show this */
        ALWAYS,
        /** Use the default */
        DEFAULT
    };

    /**
     * Callback that supplies and stores the settings; both methods may fail with IOException,
     * which callers must handle.
     */
    public static interface PropsProvider {

        public Properties readProperties() throws IOException;

        /**
         * Receives the whole Properties set together with a list of database names to write back.
         */
        public void rewriteProperties(Properties props, List<String> databases) throws IOException;
    }

    /** Provides additional functionality for meta data providers.
     */
    public static interface PropsProviderExtra extends PropsProvider {

        /** Provides the meta data driver add-on */
        public DFCapability getCapabilityToAddToSchema();
    }

    /**
     * Private constructor, so only the static members can be used.
     */
    private DBImplSchemaProvider() {
    }

    /**
     * Nothing is cached, so two calls yield two separate providers that share the same
     * PropsProvider.
     */
    public static DFSchemaProvider createSchemaProvider(PropsProvider propsProvider) {
        return new SchemaProviderImpl(propsProvider);
    }

}
