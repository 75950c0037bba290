/*
 * Checks the Convertors constants and the lookup of a convertor by field capability. Text is
 * converted to typed values and back through TO_STRING, bad input is rejected, long values are
 * truncated or flagged with messages collected in a list, and converted values compare with nulls
 * first. Options objects adjust each call, and null options are accepted.
 */
package com.im.df.impl.db.convert;

import static org.junit.jupiter.api.Assertions.*;

import com.chemaxon.ijc.data.convertors.DataConvertorUtils;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.support.DFDataComparator;
import com.im.df.api.util.ReferencedContentProvider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;

class ConvertorsTest {

    /**
     * Converts text to the typed value, back to text with TO_STRING, then to the type again, each
     * time with fresh default options, so an equal result shows that the text form reads back.
     */
    private static Object roundTrip(com.im.df.api.support.DFDataConvertor c, String text) {
        Object typed = c.convert(text, c.createOptions());
        return c.convert(Convertors.TO_STRING.convert(typed, null), c.createOptions());
    }

    @Test
    void convertsTextToEachTypeAndBack() {
        Convertors convertors = new Convertors();
        // findConvertorFor maps a capability interface to its convertor; the integer one turns
        // "42" into the Integer 42.
        assertEquals(42, convertors.findConvertorFor(DFFieldIntegerCapability.class).convert("42", null));
        assertEquals(42, roundTrip(Convertors.INTEGER, "42"));
        assertEquals(9000000000L, roundTrip(Convertors.LONG, "9000000000"));
        // FLOAT yields the Float 1.5f, while the float-capability convertor round-trips to the
        // Double 2.25.
        assertEquals(1.5f, Convertors.FLOAT.convert("1.5", null));
        assertEquals(2.25, roundTrip(convertors.findConvertorFor(DFFieldFloatCapability.class), "2.25"));
        assertEquals(Boolean.TRUE, roundTrip(convertors.findConvertorFor(DFFieldBooleanCapability.class), "true"));
        assertEquals("x", convertors.findConvertorFor(DFFieldTextCapability.class).convert("x", null));

        // Dates parse from the same text form that getDateFormat(true) prints, and a Date input
        // comes back equal.
        Date date = (Date) Convertors.DATE.convert("2024-05-06 07:08:09", null);
        assertEquals("2024-05-06 07:08:09", DataConvertorUtils.getDateFormat(true).format(date));
        assertEquals(date, Convertors.DATE.convert(date, null));

        assertEquals("http://localhost/a", roundTrip(Convertors.URL, "http://localhost/a"));
        // Text arrays come from newline-separated text or from a list.
        assertArrayEquals(new String[]{"a", "b"}, (String[]) Convertors.TEXT_ARRAY.convert("a\nb", null));
        assertArrayEquals(new String[]{"a", "b"}, (String[]) Convertors.TEXT_ARRAY.convert(Arrays.asList("a", "b"), null));

        // BINARY treats the text as a reference and reads its bytes from the provider passed in
        // the options position.
        ReferencedContentProvider files = ref -> ("content of " + ref).getBytes();
        assertArrayEquals("content of f.png".getBytes(), (byte[]) Convertors.BINARY.convert("f.png", files));

        MarvinStructureOptions options = new MarvinStructureOptions();
        // A SMILES structure converted again with molfile options comes back as a molfile holding
        // the six ring atoms.
        MarvinStructure smiles = (MarvinStructure) Convertors.STRUCTURE.convert("C1=CC=CC=C1", null);
        MarvinStructure mol = (MarvinStructure) Convertors.STRUCTURE.convert(smiles, options);
        assertTrue(mol.getEncodedMol().contains("M  END"));
        assertEquals(6, mol.getNative().getAtomCount());
    }

    /** The options of the structure convertor as a field sets them: molfile, limited length. */
    private static class MarvinStructureOptions extends MarvinStructConvertorOptionsImpl {
        /**
         * A limit of 10 characters is far below the length of a molfile, so converting with these
         * options produces the length warning.
         */
        MarvinStructureOptions() {
            setFormat("mol");
            setMolTextMaxLenght(10);
        }
    }

    @Test
    void rejectsWhatCannotBeConverted() {
        // Acceptance checks return false rather than throwing. With decimals disallowed, 1.5 is
        // refused, yet convert with default options gives 2.
        assertFalse(Convertors.INTEGER.checkDataAcceptance("forty", null));
        IntegerConvertorOptionsImpl wholeOnly = new IntegerConvertorOptionsImpl();
        wholeOnly.setDecimalAccepted(false);
        assertFalse(Convertors.INTEGER.checkDataAcceptance("1.5", wholeOnly));
        assertEquals(2, Convertors.INTEGER.convert("1.5", null));
        assertFalse(Convertors.BOOLEAN.checkDataAcceptance("maybe", null));
        assertFalse(Convertors.DATE.checkDataAcceptance("yesterday", null));
        // URL conversion throws instead, with the input in the message.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> Convertors.URL.convert("no url", null));
        assertEquals("Invalid URL: no url", e.getMessage());
        // A capability with no convertor registered gives null.
        assertNull(new Convertors().findConvertorFor(com.im.df.api.capabilities.DFFieldDataTypeCapability.class));
    }

    @Test
    void truncatesTextAndWarnsOfLongStructures() {
        StringConvertorOptionsImpl options = new StringConvertorOptionsImpl();
        // The limit includes the marker: truncating to 5 keeps three characters and appends "..",
        // giving abc..
        options.setTruncateTo(5);
        options.setMessageToAppend("..");
        List<String> messages = new ArrayList<>();
        assertEquals("abc..", Convertors.TO_STRING.convert("abcdefgh", options, messages));
        assertEquals(List.of("The value was too long and was truncated."), messages);

        messages.clear();
        // A molfile over the 10-character limit adds one warning that names the limit.
        Convertors.STRUCTURE.convert("CCO", new MarvinStructureOptions(), messages);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("more than the 10 allowed"));
    }

    @Test
    void comparesConvertedValuesWithNullsFirst() {
        // The integer convertor also compares: texts are converted first, so 10 sorts above 9 by
        // value rather than as text, and null sorts before a value.
        DFDataComparator c = (DFDataComparator) Convertors.INTEGER;
        assertTrue(c.getComparator().compare("10", "9") > 0);
        assertTrue(c.getComparator().compare(null, "9") < 0);
    }
}
