/*
 * A singleton factory that binds each metadata DAO interface to its JDBC implementation. Every
 * create call returns a new DAO over the given platform, and that DAO asks the platform for its
 * JdbcTemplate on each use, so the factory holds no state besides its one instance.
 */
package com.chemaxon.ijc.db.dao.schema.api;

import com.chemaxon.ijc.db.dao.schema.impl.IjcItemInventoryDaoImpl;
import com.chemaxon.ijc.db.dao.schema.impl.IjcLoggingDaoImpl;
import com.chemaxon.ijc.db.dao.schema.impl.IjcMetadataDaoImpl;
import com.chemaxon.ijc.db.dao.schema.impl.IjcUserDetailsDaoImpl;
import com.chemaxon.ijc.db.dao.schema.impl.IjcUserLoginDaoImpl;
import com.im.commons.db.DatabasePlatform;

/**
 * Creates the DAOs of the metadata tables for a database.
 */
public final class IjcSchemaDaoFactory {

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final IjcSchemaDaoFactory INSTANCE = new IjcSchemaDaoFactory();

    private IjcSchemaDaoFactory() {
    }

    public static IjcSchemaDaoFactory getInstance() {
        return INSTANCE;
    }

    public IjcMetadataDao createIjcMetadataDao(DatabasePlatform platform) {
        return new IjcMetadataDaoImpl(platform);
    }

    public IjcUserLoginDao createIjcUserLoginDao(DatabasePlatform platform) {
        return new IjcUserLoginDaoImpl(platform);
    }

    public IjcLoggingDao createIjcLoggingDao(DatabasePlatform platform) {
        return new IjcLoggingDaoImpl(platform);
    }

    public IjcUserDetailsDao createIjcUserDetailsDao(DatabasePlatform platform) {
        return new IjcUserDetailsDaoImpl(platform);
    }

    public IjcItemInventoryDao createIjcItemInventoryDao(DatabasePlatform platform) {
        return new IjcItemInventoryDaoImpl(platform);
    }
}
