package com.im.df.api.support;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import java.text.MessageFormat;
import java.util.Map;

/**
 * Computes a text (for example a URL) by putting the values of fields into a
 * {@link MessageFormat} pattern: {@code {0}} is the first field, {@code {1}} the second...
 */
public final class CalcTemplate implements Calculable {

    private final String formatPattern;
    private final DFField[] params;

    private CalcTemplate(String formatPattern, DFField[] params) {
        this.formatPattern = formatPattern;
        this.params = params;
    }

    /**
     * @param fieldIds the ids of the fields of the entity, in the order of the pattern arguments
     * @throws IllegalArgumentException when a field is not in the entity
     */
    public static CalcTemplate create(String formatPattern, String[] fieldIds, DFEntity entity) {
        // Fields are resolved once here, so a wrong id fails at creation rather than on every row.
        DFField[] params = new DFField[fieldIds.length];
        for (int i = 0; i < fieldIds.length; i++) {
            params[i] = entity.getFields().findItemById(fieldIds[i]);
            if (params[i] == null) {
                throw new IllegalArgumentException("No field " + fieldIds[i] + " in entity " + entity.getName());
            }
        }
        return new CalcTemplate(formatPattern, params);
    }

    public String getFormatPattern() {
        return formatPattern;
    }

    @Override
    public DFField[] getParams() {
        // A copy, so callers cannot change the fields of the template.
        return params.clone();
    }

    /**
     * @return the pattern with the values put in as text; a missing value gives an empty text
     */
    @Override
    public Object getValue(Map<String, Object> row) {
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            Object v = row.get(params[i].getId());
            // A missing value becomes empty text rather than "null". Values go in as text so
            // MessageFormat applies no number or date format: 1234 gives 1234, not 1,234.
            args[i] = v == null ? "" : v.toString();
        }
        // Single quotes in the pattern are MessageFormat quotes; an invalid pattern throws
        // IllegalArgumentException.
        return MessageFormat.format(formatPattern, args);
    }
}
