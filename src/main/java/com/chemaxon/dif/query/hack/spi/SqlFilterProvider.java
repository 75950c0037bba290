package com.chemaxon.dif.query.hack.spi;

import com.im.df.api.ddl.DFItem;

/**
 * Gives the SQL condition that restricts the rows of an item (an entity), or null.
 */
public interface SqlFilterProvider {

    /**
     * The text is ANDed as given to the WHERE of the entity's table and carries no parameters.
     * Return null to add nothing.
     */
    String getSqlFilter(DFItem item);
}
