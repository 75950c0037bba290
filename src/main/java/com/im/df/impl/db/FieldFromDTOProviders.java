/*
 * Builds a field from a field DTO by asking each FieldFromDTOProvider registered in the default
 * Lookup in turn. The first non-null result is returned, so lookup order decides which provider
 * handles a DTO that several accept.
 */
package com.im.df.impl.db;

import com.chemaxon.dif.db.spi.field.FieldFromDTOProvider;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;

/**
 * Utility class for {@link FieldFromDTOProvider}.
 */
final class FieldFromDTOProviders {

    private static final Logger LOG = Logger.getLogger(FieldFromDTOProviders.class.getName());

    private FieldFromDTOProviders() {
    }

    public static DFField createField(final String username, DFEntity entity, AbstractFieldInfo fldInfo, final DFEnvironmentRW rw) {
        for (final FieldFromDTOProvider provider : Lookup.getDefault().lookupAll(FieldFromDTOProvider.class)) {
            DFField dbFld = provider.createField(username, entity, fldInfo, rw);
            if(dbFld != null) {
                return dbFld;
            }
        }
        // Every provider declined, so the implementation type is logged and null returned.
        LOG.log(Level.WARNING, "Unknown type: {0}", fldInfo.getImplType());
        return null;
    }

}
