/*
 * Shares one process-wide, insertion-ordered operator set: addOperator registers into it,
 * duplicates are dropped, and getOperators returns the set itself, so later registrations show
 * through an earlier returned collection.
 */
package com.im.df.impl.db.field.extension;

import com.google.common.collect.Sets;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.OperatorProvider;

import java.util.Collection;
import java.util.Set;

public class ExtensionFieldOperatorProvider implements OperatorProvider {
    private static final Set<DFOperator> OPERATORS = Sets.newLinkedHashSet();

    public static void addOperator(DFOperator operator) {
        OPERATORS.add(operator);
    }

    @Override
    public Collection<DFOperator> getOperators() {
        return OPERATORS;
    }
}
