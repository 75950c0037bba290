package com.im.df.api.dml;

import com.im.df.api.ddl.DFField;

/**
 * An operand that names a field.
 */
public interface DFTermField extends DFTerm {

    /**
     * Never null in the built-in field term, whose constructor rejects null.
     */
    DFField getField();
}
