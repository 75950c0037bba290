package com.chemaxon.dif.db.support;

import com.im.df.api.ddl.DFItem;
import com.im.df.api.util.ExtraDFItemProperties;
import com.im.df.api.util.ExtraDFItemProperty;

/**
 * The SQL row filter of an entity: a condition on its table that every query of its rows adds;
 * kept as the extra attribute {@value #KEY}.
 */
public final class SQLFilterProperty extends ExtraDFItemProperty<String> {

    static final String KEY = "SQLFilter";

    public SQLFilterProperty() {
        super(KEY);
    }

    @Override
    public String parse(String text) {
        // Surrounding spaces are dropped, so a value of only spaces reads as no filter in
        // getFilterForItem.
        return text.trim();
    }

    /**
     * @return the filter of the item, or null when it has none
     */
    public static String getFilterForItem(DFItem item) {
        String filter = ExtraDFItemProperties.getExtraPropertyValue(item, SQLFilterProperty.class).orNull();
        // An empty value means no filter, just like a missing one.
        return filter == null || filter.isEmpty() ? null : filter;
    }
}
