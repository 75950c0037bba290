package com.chemaxon.ijc.db.dao;

import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.DerbyDatabasePlatform;

import java.nio.file.Path;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Platforms for the DAO tests.
 */
public final class TestPlatforms {

    private TestPlatforms() {
    }

    /**
     * A platform on a new embedded Derby database in the folder.
     */
    public static DatabasePlatformX derby(Path dir) {
        // Each folder gets a database of its own, created by Derby on first connection.
        return new DerbyDatabasePlatform(new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db") + ";create=true"));
    }
}
