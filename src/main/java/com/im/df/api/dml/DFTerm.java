package com.im.df.api.dml;

/**
 * A part of a query: an expression, a field, a value or a count.
 */
public interface DFTerm {
}
