package com.im.df.api.friend.db;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the implementation type strings of the database implementation. A field type string is
 * {@code <field type>#<data type capability>}, for example
 * {@code IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl}.
 */
public final class DBImplPrivateConstants {

    private static final String PREFIX = "IJC_Default_Implementation_v1_";

    /**
     * Keyed by capability type; filled only in the static block and only read afterwards.
     */
    private static final Map<String, String> DISPLAY_NAMES = new HashMap<String, String>();

    static {
        DISPLAY_NAMES.put(PREFIX + "DBIntegerImpl", "Integer");
        DISPLAY_NAMES.put(PREFIX + "DBFloatField", "Decimal number");
        DISPLAY_NAMES.put(PREFIX + "DBDateImpl", "Date");
        DISPLAY_NAMES.put(PREFIX + "DBBooleanImpl", "Boolean");
        DISPLAY_NAMES.put(PREFIX + "DBURLImpl", "URL");
        DISPLAY_NAMES.put(PREFIX + "DBTextImpl", "Text");
        DISPLAY_NAMES.put(PREFIX + "DBTextArrayImpl", "Multiple text values");
        DISPLAY_NAMES.put(PREFIX + "DBBinaryImpl", "Binary");
        DISPLAY_NAMES.put(PREFIX + "DBJChemStructureImpl", "Structure");
    }

    private DBImplPrivateConstants() {
    }

    /**
     * @return the part after '#', or the whole string when there is none
     */
    public static String getCapabilityType(String implType) {
        // Splits at the first '#'; a null implType throws NullPointerException.
        int i = implType.indexOf('#');
        // For the class example this gives IJC_Default_Implementation_v1_DBIntegerImpl.
        return i < 0 ? implType : implType.substring(i + 1);
    }

    /**
     * @return the part before '#', or the whole string when there is none
     */
    public static String getFieldType(String implType) {
        int i = implType.indexOf('#');
        // For the class example this gives IJC_Default_Implementation_v1_DBStandardField.
        return i < 0 ? implType : implType.substring(0, i);
    }

    /**
     * @return the name of the data type of a field type string shown to the user; the capability
     * type itself when it has no name
     */
    public static String getFieldTypeDisplayName(String typeId) {
        // A string without '#' is looked up whole.
        String capabilityType = getCapabilityType(typeId);
        String name = DISPLAY_NAMES.get(capabilityType);
        // The class example shows as Integer; an unknown capability type is shown as its raw
        // string.
        return name == null ? capabilityType : name;
    }
}
