/*
 * Keeps a process-wide, insertion-ordered registry of queryable capability types. addType ignores
 * duplicates, and getQueryableFieldTypes returns a fresh list copy in registration order, so
 * callers cannot change the registry through it.
 */
package com.im.df.impl.db.field.extension;

import com.chemaxon.dif.query.spi.QueryableFieldTypeProvider;
import com.google.common.collect.Sets;
import com.im.df.api.ddl.DFCapability;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ExtensionFieldQueryableTypeProvider implements QueryableFieldTypeProvider {
    private static final Set<Class<? extends DFCapability>> TYPES = Sets.newLinkedHashSet();

    public static void addType(Class<? extends DFCapability> type) {
        TYPES.add(type);
    }

    @Override
    public List<Class<? extends DFCapability>> getQueryableFieldTypes() {
        return new ArrayList<>(TYPES);
    }
}
