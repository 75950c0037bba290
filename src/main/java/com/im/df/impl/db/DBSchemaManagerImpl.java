/*
 * Holds the collaborators a DB schema needs. The platform, the transaction manager, the
 * authentication holder and the user-login service come through the constructor. The table
 * manager, query service and provider manager are injected by Spring's autowiring after
 * construction. The getters only return these references, and the DB schema name is read from the
 * platform's data source.
 */
package com.im.df.impl.db;

import com.chemaxon.dif.db.api.schema.DBSchemaManager;
import com.chemaxon.dif.query.api.QueryService;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.impl.db.persist.AuthenticationInterceptor;
import com.im.ijcs.api.ddl.JChemTableManager;

import java.util.logging.Logger;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.transaction.PlatformTransactionManager;

final class DBSchemaManagerImpl implements DBSchemaManager{
    private static final Logger LOGGER = Logger.getLogger(DBSchemaManagerImpl.class.getName());

    private PlatformTransactionManager txman;
    private DatabasePlatform platform;
    private String schemaId; //DesignFlow schema id
    private AuthenticationInterceptor authHolder; // reference to the running task's authentication data holder.
    private IJCUserLoginService userLoginService; //UserLoginService
    /**
     * These stay null until Spring injects them; required = true makes Spring fail the wiring when
     * no matching bean exists.
     */
    @Autowired(required = true) private JChemTableManager tableManager;
    @Autowired(required = true) private QueryService queryService;
    @Autowired(required = true) private ProviderManager providerManger;


    /**
     * Example: a null or empty id is replaced by a new value from Utils.createGuid.
     */
    private DBSchemaManagerImpl(String schemaId){
        // generate an id when none is given
        if(schemaId == null || "".equals(schemaId)){
            schemaId = Utils.createGuid();
        }
        this.schemaId = schemaId;
    }

    public DBSchemaManagerImpl(String schemaId, DatabasePlatform platform, AuthenticationInterceptor authHolder,
            PlatformTransactionManager txman,   IJCUserLoginService userLoginService){
        this(schemaId);
        this.platform = platform;
        this.authHolder = authHolder;
        this.txman = txman;
        this.userLoginService = userLoginService;
    }

    /**
     * @return the tableManager
     */
    @Override
    public JChemTableManager getTableManager() {
        return tableManager;
    }

    /**
     * @return the queryService
     */
    @Override
    public QueryService getQueryService() {
        return queryService;
    }

    public ProviderManager getProviderManger() {
        return providerManger;
    }

    @Override
    public String getSchemaId() {
        return schemaId;
    }

    // returns the running task's user name
    public String getAuthenticatedUsername() {
        // Reads the user name from the authentication holder on each call rather than caching it.
        return authHolder.getUsername();
    }

    @Override
    public DatabasePlatform getDatabasePlatform() {
        return platform;
    }

    @Override
    public DataSource getDataSource() {
        return platform.getDataSource();
    }

    public PlatformTransactionManager getPlatformTransactionManager() {
        return txman;
    }

    /**
     * Nothing is released here; the injected services and the platform are not closed by this
     * class.
     */
    @Override
    public void close(){

    }

    public String getDatabaseSchemaName(){
        // The cast requires the platform's data source to be a BaseDataSource; any other type
        // throws ClassCastException.
        BaseDataSource dds = (BaseDataSource) getDataSource();
        return dds.getSchema();
    }
}
