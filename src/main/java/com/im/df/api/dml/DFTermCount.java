package com.im.df.api.dml;

import com.im.df.api.ddl.DFRelationship;

/**
 * An operand that counts the related rows reached by a walk of relationships.
 */
public interface DFTermCount extends DFTerm {

    /**
     * @return the directions walked from the queried entity to the counted entity
     */
    DFRelationship.Direction[] getPathFromRoot();
}
