/*
 * Tests the value generators: a sequence generator whose options derive the sequence name from a
 * base table name and which then reads a real Derby sequence; a GUID generator that gives a new
 * value on every call; and two generators for database-assigned ids, which return no value.
 */
package com.chemaxon.ijc.db.dao.data.generators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.chemaxon.ijc.db.dao.TestPlatforms;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.util.SchemaQualifiedName;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValueGeneratorsTest {

    @TempDir
    Path dir;

    @Test
    void sequenceGeneratorGivesTheSequenceValues() {
        DatabasePlatformX platform = TestPlatforms.derby(dir);
        DFValueGenerator.Factory factory = ValueGeneratorFactories.find(SequenceValueGenerator.TYPE);
        SequenceValueGeneratorOptions opts = (SequenceValueGeneratorOptions) factory.createOptions();
        // Options are invalid until a base name is set. The sequence name is then the base name
        // with _SEQ appended, for example APP.COMPOUNDS becomes APP.COMPOUNDS_SEQ, and creating a
        // new sequence is selected.
        assertFalse(opts.isValid());
        opts.setBaseName(new SchemaQualifiedName("APP", "COMPOUNDS"));
        assertTrue(opts.isValid() && opts.isCreateNew());
        assertEquals(new SchemaQualifiedName("APP", "COMPOUNDS_SEQ"), opts.getSequenceName());

        // The sequence is created by hand starting at 7, so the generator's first two values are 7
        // and 8, as Long.
        platform.getJdbcTemplate().execute("CREATE SEQUENCE APP.COMPOUNDS_SEQ START WITH 7");
        DFValueGenerator generator = factory.create(platform, opts.getProperties());
        assertEquals(7L, generator.createValue());
        assertEquals(8L, generator.createValue());
    }

    @Test
    void guidIsNewEachTimeAndDatabaseAssignedIdsGiveNoValue() {
        GuidValueGenerator guid = new GuidValueGenerator();
        assertNotEquals(guid.createValue(), guid.createValue());
        assertNull(new JChemBaseValueGenerator().createValue());
        // Created with neither a platform nor properties, and it still returns null.
        assertNull(ValueGeneratorFactories.find(RowIdValueGenerator.TYPE).create(null, null).createValue());
    }
}
