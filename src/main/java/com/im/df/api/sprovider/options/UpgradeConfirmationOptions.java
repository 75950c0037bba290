package com.im.df.api.sprovider.options;

/**
 * The options of a step that changes the database and must be confirmed by the user first.
 */
public interface UpgradeConfirmationOptions {

    /**
     * True once confirmUpgrade is called; by the class contract the database is changed only after
     * that.
     */
    boolean isUpgradeConfirmed();

    /**
     * Marks the upgrade as confirmed.
     */
    void confirmUpgrade();

    /**
     * @return the text asking for the confirmation, or null for the generic one
     */
    default String getMessage() {
        return null;
    }
}
