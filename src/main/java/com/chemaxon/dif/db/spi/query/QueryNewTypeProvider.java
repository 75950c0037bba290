package com.chemaxon.dif.db.spi.query;

import com.chemaxon.dif.db.api.query.QueriesContainer;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.support.DFNewType;
import java.util.List;

/**
 * Gives new types of the container; the container asks every provider in the default lookup.
 */
public interface QueryNewTypeProvider {

    /**
     * The list joins those of the other providers; return empty when none apply.
     */
    List<DFNewType<DFQuery>> getNewTypes(QueriesContainer container);
}
