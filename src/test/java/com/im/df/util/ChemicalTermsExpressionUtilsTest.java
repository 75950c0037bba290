/*
 * Checks ChemicalTermsExpressionUtils.validateExpression, which returns null for an accepted
 * expression and otherwise a message from the class's resource bundle. The tests also check
 * JChemTableUtils' licensed table types.
 */
package com.im.df.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.openide.util.NbBundle;

class ChemicalTermsExpressionUtilsTest {

    /**
     * Expected messages come from the same bundle and keys the code uses, formatted with the given
     * arguments, so the tests do not depend on the wording.
     */
    private static String msg(String key, Object... args) {
        return NbBundle.getMessage(ChemicalTermsExpressionUtils.class, key, args);
    }

    @Test
    void acceptsValidExpressions() {
        ChemicalTermsExpressionUtils utils = new ChemicalTermsExpressionUtils(0);
        assertNull(utils.validateExpression("atomCount()", Integer.class, false, null));
        assertNull(utils.validateExpression("mass() / 2", Double.class, false, null));
        assertNull(utils.validateExpression("heavyAtomCount() > 1 && formula() == 'CH5N'", Boolean.class, false, null));
        // An empty expression is accepted when the third argument is true. With false, a blank
        // expression gives ERR_missingExpression instead, as the next test shows.
        assertNull(utils.validateExpression("", Integer.class, true, null));
        // reaction tables evaluate on a sample reaction
        assertNull(new ChemicalTermsExpressionUtils(4).validateExpression("atomCount()", Integer.class, false, null));
    }

    @Test
    void rejectsInvalidExpressions() {
        ChemicalTermsExpressionUtils utils = new ChemicalTermsExpressionUtils(0);
        assertEquals(msg("ERR_missingExpression"), utils.validateExpression("  ", Integer.class, false, null));

        String reason = utils.validateExpression("noSuchFunction()", Integer.class, false, null);
        // The message formatted with an empty argument is the fixed prefix of the reason message,
        // so the actual parser reason follows it. This holds only while the placeholder ends the
        // message.
        assertTrue(reason.startsWith(msg("ERR_expressionInvalidReason", "")), reason);
        assertTrue(reason.contains("noSuchFunction"), reason);
        assertTrue(utils.validateExpression("atomCount(", Integer.class, false, null)
                .startsWith(msg("ERR_expressionInvalidReason", "")));
        // An unknown operator gives the generic invalid message, with no reason appended.
        assertEquals(msg("ERR_expressionInvalid"), utils.validateExpression("atomCount() # 2", Integer.class, false, null));

        // A type mismatch names the actual type first and the expected type second, both by simple
        // class name.
        assertEquals(msg("ERROR_invalidReturnValueType", "String", "Integer"),
                utils.validateExpression("formula()", Integer.class, false, null));
        assertEquals(msg("ERROR_invalidReturnValueType", "Boolean", "Integer"),
                utils.validateExpression("atomCount() > 2", Integer.class, false, null));
    }

    @Test
    void rejectsLicensedPluginFunctions() {
        ChemicalTermsExpressionUtils utils = new ChemicalTermsExpressionUtils(0);
        String reason = utils.validateExpression("logP()", Double.class, false, null);
        assertNotNull(reason);
        // A plugin function is refused with the unlicensed message followed by a space and further
        // text.
        assertTrue(reason.startsWith(msg("ERR_unlicensedForPlugins") + " "), reason);
    }

    @Test
    void offersNoMarkushTableWithoutLicence() {
        // The types are listed in this order, and 3 is missing. For 3, tableTypeNeedsLicense
        // returns the license name; for 0 it returns null.
        assertEquals(List.of(0, 1, 4, 2), JChemTableUtils.getLicensedTableTypesAsList());
        assertEquals(NbBundle.getMessage(JChemTableUtils.class, "NAME_MarkushSearchLicense"),
                JChemTableUtils.tableTypeNeedsLicense(3));
        assertNull(JChemTableUtils.tableTypeNeedsLicense(0));
    }

}
