package com.im.commons.util;

import java.util.Locale;
import java.util.UUID;

/**
 * Small helpers.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * @return a new random identifier: 32 upper-case hexadecimal digits
     */
    public static String createGuid() {
        // Locale.ROOT keeps the letters A-F the same whatever the default locale is.
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }
}
