package com.im.df.api.ddl;

import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.util.DIFUtilities;

/**
 * Helpers on entities.
 */
public final class DFEntities {

    private DFEntities() {
    }

    /**
     * @return true if the entity holds chemical structures
     */
    public static boolean isStructureEntity(DFEntity entity) {
        // Any entity with the structure capability counts, whichever kind of structure table keeps
        // it.
        return DIFUtilities.findCapability(entity, StructureEntityCapability.class) != null;
    }
}
