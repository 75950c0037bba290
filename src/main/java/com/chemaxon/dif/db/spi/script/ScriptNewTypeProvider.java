package com.chemaxon.dif.db.spi.script;

import com.chemaxon.dif.db.api.script.ScriptsContainer;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.support.DFNewType;
import java.util.List;

/**
 * Gives new types of the container; the container asks every provider in the default lookup.
 */
public interface ScriptNewTypeProvider {

    /**
     * ScriptsContainer passes the list to addAll, so it must not be null.
     */
    List<DFNewType<DFScript>> getNewTypes(ScriptsContainer container);
}
