/*
 * Converts raw values such as text, numbers and booleans into Boolean, Float, Double, Integer,
 * Long and Date values. Each converter first runs normalizeValue, so blank text, empty collections
 * and empty arrays become null and a one-element collection becomes its element. Numbers go
 * through BigDecimal parsing of the value's text, and dates are tried against a date-time pattern
 * and then a date-only pattern.
 */
package com.chemaxon.ijc.data.convertors;

import com.google.common.base.Optional;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

/**
 * Conversions of raw values (text, numbers) to typed values. A value that cannot be converted gives
 * an IllegalArgumentException; null and blank text give null.
 */
public final class DataConvertorUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DataConvertorUtils() {
    }

    /**
     * The options of date conversion.
     */
    public static class DateOptions {
    }

    /**
     * @return the value with empty text, empty collections and empty arrays as null, and a
     * collection of one element as that element
     */
    public static Object normalizeValue(Object value) {
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        if (value instanceof Collection) {
            Collection<?> c = (Collection<?>) value;
            // A single element is unwrapped recursively, so a list holding a list of one blank
            // string ends as null; two or more elements become an Object array.
            return c.isEmpty() ? null : c.size() == 1 ? normalizeValue(c.iterator().next()) : c.toArray();
        }
        // Byte arrays are left as they are even when empty.
        if (value != null && value.getClass().isArray() && !(value instanceof byte[]) && Array.getLength(value) == 0) {
            return null;
        }
        return value;
    }

    public static Boolean convertBoolean(Object value) {
        Object o = normalizeValue(value);
        if (o == null || o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            // Any non-zero number is true, so 0.5 gives true and 0.0 gives false.
            return ((Number) o).doubleValue() != 0;
        }
        // Text is matched case-insensitively after trimming, so " YES " gives true.
        String s = o.toString().trim().toLowerCase();
        switch (s) {
            case "true": case "yes": case "y": case "1":
                return Boolean.TRUE;
            case "false": case "no": case "n": case "0":
                return Boolean.FALSE;
            default:
                throw new IllegalArgumentException("Not a boolean: " + o);
        }
    }

    public static Float convertFloat(Object value) {
        BigDecimal d = toDecimal(value);
        return d == null ? null : d.floatValue();
    }

    public static Double convertDouble(Object value) {
        BigDecimal d = toDecimal(value);
        return d == null ? null : d.doubleValue();
    }

    public static Integer convertInteger(Object value, DataConvertorOptions.Int options) {
        BigDecimal d = toWhole(value, options);
        // intValueExact throws ArithmeticException when the whole number does not fit in an int,
        // for example 3000000000.
        return d == null ? null : d.intValueExact();
    }

    public static Long convertLong(Object value, DataConvertorOptions.Int options) {
        BigDecimal d = toWhole(value, options);
        return d == null ? null : d.longValueExact();
    }

    public static Optional<Date> convertDate(Object value, DateOptions options) {
        Object o = normalizeValue(value);
        if (o == null) {
            return Optional.absent();
        }
        if (o instanceof Date) {
            return Optional.of((Date) o);
        }
        if (o instanceof Number) {
            return Optional.of(new Date(((Number) o).longValue()));
        }
        String s = o.toString().trim();
        // The date-time pattern is tried first; each attempt must consume the whole text, so text
        // with a time only matches the first pattern and text with extra trailing characters
        // matches neither.
        for (boolean time : new boolean[]{true, false}) {
            ParsePosition pos = new ParsePosition(0);
            Date d = getDateFormat(time).parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) {
                return Optional.of(d);
            }
        }
        throw new IllegalArgumentException("Not a date: " + s);
    }

    /**
     * @param time true for the format of dates with the time of day
     * @return a new format of the dates as text
     */
    public static DateFormat getDateFormat(boolean time) {
        SimpleDateFormat f = new SimpleDateFormat(time ? DATE_TIME_PATTERN : DATE_PATTERN);
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over into the next year.
        f.setLenient(false);
        return f;
    }

    private static BigDecimal toDecimal(Object value) {
        Object o = normalizeValue(value);
        if (o == null) {
            return null;
        }
        if (o instanceof Boolean) {
            // true becomes 1 and false becomes 0, so convertInteger(true, null) is 1.
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            // Any text BigDecimal accepts is taken, including exponent forms such as 1E3.
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + o, e);
        }
    }

    private static BigDecimal toWhole(Object value, DataConvertorOptions.Int options) {
        BigDecimal d = toDecimal(value);
        // Whole values pass unchanged: 5.00 strips to scale 0, so it is not treated as a decimal.
        if (d == null || d.stripTrailingZeros().scale() <= 0) {
            return d;
        }
        // Null options accept decimals.
        if (options != null && !options.isDecimalAccepted()) {
            throw new IllegalArgumentException("Not a whole number: " + value);
        }
        // HALF_UP rounds 2.5 to 3 and -2.5 to -3.
        return d.setScale(0, java.math.RoundingMode.HALF_UP);
    }
}
