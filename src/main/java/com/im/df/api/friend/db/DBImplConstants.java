package com.im.df.api.friend.db;

/**
 * Tells the kinds of fields apart by their implementation type strings.
 */
public final class DBImplConstants {

    private static final String DYNAMIC_URL_FIELD =
            "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBDynamicURLField";

    private static final String CALCULATED_FIELD = "IJC_Default_Implementation_v1_DBCalculatedField";

    private DBImplConstants() {
    }

    /**
     * @return true for a URL field computed from a pattern
     */
    public static boolean isDynamicURLField(String implType) {
        // Matches the whole string, field type and capability type both.
        return DYNAMIC_URL_FIELD.equals(implType);
    }

    /**
     * @return true for a field computed by a script (any return type)
     */
    public static boolean isCalculatedField(String implType) {
        // Compares only the part before '#', so any capability type matches; the null check is
        // needed because getFieldType would throw on null.
        return implType != null && CALCULATED_FIELD.equals(DBImplPrivateConstants.getFieldType(implType));
    }
}
