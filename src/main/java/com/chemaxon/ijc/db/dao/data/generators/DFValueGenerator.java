package com.chemaxon.ijc.db.dao.data.generators;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.util.SchemaQualifiedName;

import java.util.Map;

/**
 * Gives the id value of a new row of an entity.
 */
public interface DFValueGenerator {

    /**
     * The generator type stored with the entity (EntityInfo.ValueGeneratorDTO).
     */
    String getType();

    /**
     * A new id value, or null when the database (or the chemistry toolkit) assigns it on insert.
     */
    Object createValue();

    /**
     * The settings of a generator chosen for a new entity.
     */
    interface Options {

        /**
         * The type of generator these options are for; it matches the Factory's getType.
         */
        String getType();

        /**
         * The settings stored with the entity; a Factory creates the generator from them.
         */
        Map<String, String> getProperties();

        /**
         * Whether a database object (a sequence) has to be created for the generator.
         */
        boolean isCreateNew();

        /**
         * When false, getErrorMessage gives the reason.
         */
        boolean isValid();

        /**
         * Why the options are not valid, null when they are.
         */
        String getErrorMessage();

        /**
         * Follows the name of the entity's table, from which new object names are made.
         */
        void setBaseName(SchemaQualifiedName tableName);
    }

    /**
     * Creates the options and the generators of one type.
     */
    interface Factory {

        String getType();

        String getDisplayName();

        Options createOptions();

        /**
         * properties are those from Options.getProperties for the same type. platform gives
         * database access to generators that need it.
         */
        DFValueGenerator create(DatabasePlatform platform, Map<String, String> properties);
    }
}
