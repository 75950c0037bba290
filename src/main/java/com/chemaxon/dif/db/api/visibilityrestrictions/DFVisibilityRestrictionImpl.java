package com.chemaxon.dif.db.api.visibilityrestrictions;

/**
 * A visibility restriction of a schema as stored: the id of the stored item and its definition.
 */
public final class DFVisibilityRestrictionImpl {

    private final String id;
    private final String definition;

    /**
     * Both values are fixed here and never checked, so either may be null.
     */
    public DFVisibilityRestrictionImpl(String id, String definition) {
        this.id = id;
        this.definition = definition;
    }

    public String getId() {
        return id;
    }

    public String getDefinition() {
        return definition;
    }
}
