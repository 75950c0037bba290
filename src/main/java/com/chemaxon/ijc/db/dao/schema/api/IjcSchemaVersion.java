package com.chemaxon.ijc.db.dao.schema.api;

/**
 * The versions of the metadata tables. The declaration order is the upgrade order.
 */
public enum IjcSchemaVersion {
    /**
     * UNKNOWN comes first, so its next version is INITIAL: an unrecognised stored version is
     * upgraded as if from the start.
     */
    UNKNOWN("unknown"),
    INITIAL("2.0"),
    VER_2_2("2.2"),
    VER_5_4("5.4"),
    VER_5_4_20101210("5.4.20101210"),
    VER_5_7("5.7"),
    VER_5_12("5.12"),
    VER_6_2("6.2"),
    VER_6_3("6.3"),
    VER_14_11_17("14.11.17"),
    VER_20_05_19("20.05.19"),
    /**
     * Must stay last: getNext throws for it, and any version added later goes before it so that
     * getNext still reaches it.
     */
    VER_FUTURE("future");

    private final String versionAsString;

    IjcSchemaVersion(String versionAsString) {
        this.versionAsString = versionAsString;
    }

    /**
     * The version of the metadata tables this software writes.
     */
    public static IjcSchemaVersion getCurrentSoftwareVersion() {
        // Moving this ahead requires a new constant placed just before VER_FUTURE.
        return VER_20_05_19;
    }

    /**
     * The version following this one.
     *
     * @throws IllegalStateException for the last version
     */
    public IjcSchemaVersion getNext() {
        // Relies on declaration order: VER_6_2.getNext() is VER_6_3 only because it is declared
        // right after it.
        IjcSchemaVersion[] all = values();
        if (ordinal() + 1 >= all.length) {
            throw new IllegalStateException("No version after " + this);
        }
        return all[ordinal() + 1];
    }

    /**
     * The version as text, e.g. "5.12"; the key of the platform's upgrade SQL.
     */
    public String getVersionAsString() {
        return versionAsString;
    }
}
