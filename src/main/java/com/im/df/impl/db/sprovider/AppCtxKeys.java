/*
 * String keys gathered in one place, so that every lookup by these names uses identical spelling.
 * The class holds only constants.
 */
package com.im.df.impl.db.sprovider;

public final class AppCtxKeys {

    public static final String DB_SCHEMA_MANAGER = "dbSchemaManager";
    public static final String AUTHENTICATION_MANAGER = "authenticationManager";
    public static final String USER_DETAILS_SERVICE = "userDetailsService";
    public static final String UPDATE_PASSWORD_SERVICE = "updatePasswordService";
    public static final String USER_LOGIN_SERVICE_ADMIN = "userLoginServiceAdmin";
    public static final String USER_LOGIN_SERVICE = "userLoginService";
    public static final String AUTH_POLICY = "authenticationPolicy";
    public static final String AUTH_INTERCEPTOR = "authenticationInterceptor";
    public static final String DATABASE_PLATFORM = "databasePlatform";
    public static final String SYSTEM_SERVICE = "systemService";
    public static final String TX_MANAGER = "txManager";
    public static final String DDL_SERVICE = "ddlService";
    public static final String DB_SCHEMA_PERSISTENCE = "dbSchemaPersistence";
    public static final String JCHEM_UPDATE_PROCESSOR = "jchemUpdateProcessor";
    public static final String UPDATE_PROCESSOR = "updateProcessor";
    public static final String USERNAME_SERVICE = "usernameService";

    /**
     * The private constructor keeps the class from being instantiated; it is used only through its
     * static fields.
     */
    private AppCtxKeys() {
    }
    
}
