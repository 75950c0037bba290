package com.chemaxon.ijc.data.convertors;

import java.util.List;

/**
 * The options of the convertors of the typed values.
 */
public final class DataConvertorOptions {

    /**
     * Not instantiated; the class only groups the option interfaces.
     */
    private DataConvertorOptions() {
    }

    /**
     * Options of integer conversion.
     */
    public interface Int {

        /**
         * @return true if decimal numbers are accepted and rounded, false if they are rejected
         */
        boolean isDecimalAccepted();
    }

    /**
     * Options of text conversion.
     */
    public interface Str {

        /**
         * @param messages receives the warnings, may be null
         * @return the text processed by the options
         */
        String process(String s, List<String> messages);
    }

    /**
     * Options of structure conversion.
     */
    public interface MarvinStructConvertorOptions {

        /**
         * @return the format the structure is exported to
         */
        String getFormat();

        /**
         * @return the longest exported text that is not warned about, 0 or less for no limit
         */
        int getMolTextMaxLenght();
    }
}
