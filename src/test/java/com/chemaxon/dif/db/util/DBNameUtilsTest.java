/*
 * Tests the name validator: validate gives a non-null result for a name it rejects and null for
 * one it accepts, and normalizeName turns a rejected name into an accepted one.
 */
package com.chemaxon.dif.db.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class DBNameUtilsTest {

    @Test
    void columnNameIsMadeAnIdentifierThatIsNotInUseAndFits() {
        // Column validator with ABCDEF and ABCD_1 already in use, and 6 as its last argument.
        DBNameUtils.DefaultValidator v = new DBNameUtils.DefaultValidator(DBNameUtils.VType.COLUMN,
                new String[]{"ABCDEF", "ABCD_1"}, 6);
        assertNotNull(v.validate("ABCDEF"));
        assertNotNull(v.validate("1ABC"));
        assertNotNull(v.validate("ABCDEFG"));
        assertNull(v.validate("ABC"));
        // ABCDEFGH is cut down to fit, and since ABCD_1 is taken, it comes out as ABCD_2.
        assertEquals("ABCD_2", v.normalizeName("ABCDEFGH"));
        // A leading digit gets an X in front, and the space and the hyphen become underscores.
        assertEquals("X1_a_b", v.normalizeName("1 a-b"));
    }

    @Test
    void listNamesInUseMayDifferInCaseOnly() {
        // With these arguments, a name that differs from one in use only in case is still rejected
        // and gets a numbered suffix.
        DBNameUtils.DefaultValidator v = new DBNameUtils.DefaultValidator(DBNameUtils.VType.LIST, new String[]{"Hits"}, true);
        assertNotNull(v.validate("hits"));
        assertEquals("hits 1", v.normalizeName("hits"));
    }
}
