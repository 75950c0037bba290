package com.im.df.api.support;

/**
 * The default value of a field: the raw defaults of its columns and the value converted from them.
 */
public final class DefaultValue {

    private final String[] columnValues;
    private final Object convertedValue;

    /**
     * @param columnValues the defaults of the columns as the database gives them (null items for none)
     * @param convertedValue the default converted to the field's value, or null
     */
    public DefaultValue(String[] columnValues, Object convertedValue) {
        // Cloned because arrays are mutable; a null array throws.
        this.columnValues = columnValues.clone();
        this.convertedValue = convertedValue;
    }

    /**
     * @return no default for a field of the number of columns
     */
    public static DefaultValue createNull(int columnCount) {
        // One null default per column, e.g. 2 columns give {null, null}.
        return new DefaultValue(new String[columnCount], null);
    }

    public String[] getColumnValues() {
        return columnValues.clone();
    }

    public Object getConvertedValue() {
        return convertedValue;
    }

    /**
     * @return true when there is no default
     */
    public boolean isNull() {
        // Only the converted value counts; column defaults alone do not make it non-null.
        return convertedValue == null;
    }
}
