package com.im.ijcs.api;

/**
 * How this process runs.
 */
public final class DFConfiguration {

    /**
     * The system property that, set to true, makes the process a Connect backend.
     */
    public static final String CONNECT_BACKEND_MODE = "ijc.connect.backend";

    private DFConfiguration() {
    }

    /**
     * @return whether the process serves as a Connect backend (no user interface; upgrades are
     * confirmed without asking)
     */
    public static boolean isConnectBackendMode() {
        // Boolean.getBoolean is true only when the property holds "true", case ignored; an unset
        // property gives false.
        return Boolean.getBoolean(CONNECT_BACKEND_MODE);
    }
}
