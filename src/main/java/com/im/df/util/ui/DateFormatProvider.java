package com.im.df.util.ui;

import com.chemaxon.ijc.data.convertors.DataConvertorUtils;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * A utility class that helps obtaining the default date format objects,
 * based on {@link DFField} objects.
 *
 */
public final class DateFormatProvider {
    
    public interface DateFormatProperties {
        
        /**
         * Return the date format used by this presentation renderer.
         * @return dateFormat to use
         */
        String getDateFormat();
        
        /**
         * Set this class date format
         * @param dateFormat this class date format
         */
        void setDateFormat(String dateFormat);
        
    }
    
    /**
     * Localized label that stands for the default format; treated the same as a null or empty
     * format string.
     */
    private static final String DEFAULT_STRING_FORMAT = NbBundle.getMessage(
            DateFormatProvider.class, "LBL_DefaultStringFormat");

    private DateFormatProvider() {
    }

    public static boolean isDefaultFormat(String dateFormat) {
        return dateFormat == null || dateFormat.isEmpty() 
                || DEFAULT_STRING_FORMAT.equals(dateFormat);
    }
    
    /**
     * A null renderer, or one without DateFormatProperties in its lookup, falls back to the
     * field's default format.
     */
    public static DateFormat getDateFormat(Lookup.Provider renderer, DFField field) {
        DateFormatProperties dfp = null;
        if (renderer != null) {
            dfp = renderer.getLookup().lookup(DateFormatProperties.class);
        }
        String dateFormatString = dfp == null ? null : dfp.getDateFormat();
        return getDateFormat(dateFormatString, field);
    }
    
    /**
     * Custom patterns build a new SimpleDateFormat on each call; an invalid pattern rethrows the
     * same IllegalArgumentException with a localized message attached.
     */
    public static DateFormat getDateFormat(String dateFormatString, DFField field) {
        if (isDefaultFormat(dateFormatString)) {
            return getDateFormat(field);
        }
        try {
            return new SimpleDateFormat(dateFormatString);
        } catch (IllegalArgumentException iae) {
            throw (IllegalArgumentException) Exceptions.attachLocalizedMessage(iae,
                    NbBundle.getMessage(DateFormatProvider.class,
                    "MSG_IllegalDateFormat"));
        }
    }
    
    /**
     * Return the default <code>DateFormat</code> object appropriate for the
     * supplied {@link DFField} field object.
     *
     * @param field the field to format values of
     * @return dateformat object
     */
    public static DateFormat getDateFormat(DFField field) {
        // Date-time fields get a format with a time part, other fields a date-only format.
        return getDateFormat(DFFields.isDateTime(field));
    }

    /**
     * Return the default <code>DateFormat</code> object with or without
     * time part.
     *
     * @param time whether to have the time afterwards
     * @return dateformat object
     */
    public static DateFormat getDateFormat(boolean time) {
        return DataConvertorUtils.getDateFormat(time);
    }

}
