package com.im.df.api.friend.extraproperties;

import com.im.df.api.util.ExtraDFItemProperty;

/**
 * The greatest number of selected master rows whose detail rows a relationship loads at once;
 * kept as the extra attribute {@value #KEY} of the relationship.
 */
public final class BEMasterDetailRetrievalLimitProperty extends ExtraDFItemProperty<Integer> {

    /**
     * Package-private; the name of the extra attribute on the relationship.
     */
    static final String KEY = "BEMasterDetailRetrievalLimit";

    public BEMasterDetailRetrievalLimitProperty() {
        super(KEY);
    }

    /**
     * @throws NumberFormatException when the text is not a whole number
     */
    @Override
    public Integer parse(String text) {
        // Surrounding whitespace is allowed, so " 50 " gives 50; a null text throws
        // NullPointerException.
        return Integer.valueOf(text.trim());
    }
}
