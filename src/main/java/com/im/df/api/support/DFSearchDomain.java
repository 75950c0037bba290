package com.im.df.api.support;

import com.im.df.api.ddl.DFField;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Limits queries to the rows whose field has one of the values; {@link #DEFAULT} does not limit.
 */
public final class DFSearchDomain {

    /** No limit. */
    public static final DFSearchDomain DEFAULT = new DFSearchDomain(null, Collections.<Comparable<?>>emptyList());

    /**
     * Null only in DEFAULT, because create rejects a null field.
     */
    private final DFField field;
    private final Collection<? extends Comparable<?>> values;

    private DFSearchDomain(DFField field, Collection<? extends Comparable<?>> values) {
        this.field = field;
        this.values = values;
    }

    /**
     * @param values the allowed values of the field (copied)
     */
    public static DFSearchDomain create(DFField field, Collection<? extends Comparable<?>> values) {
        if (field == null) {
            throw new IllegalArgumentException("No field");
        }
        // The copy is unmodifiable and ignores later changes to the caller's collection; a null
        // collection throws.
        return new DFSearchDomain(field, Collections.unmodifiableList(new ArrayList<Comparable<?>>(values)));
    }

    /**
     * @return the field, null for the default domain
     */
    public DFField getField() {
        return field;
    }

    /**
     * Empty for DEFAULT and never null.
     */
    public Collection<? extends Comparable<?>> getValues() {
        return values;
    }
}
