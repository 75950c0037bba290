/*
 * Builds the list of entity new-types offered for a database entities container. JChem-backed
 * types are added only when the schema has the JChem capability. Cartridge variants also need a
 * cartridge owner, and the cartridge JChemBase variants further need matching JChem table
 * versions. The standard, SQL and existing-standard types are always appended last, so they come
 * after any JChem types.
 */
package com.im.ijc.df.impl.db;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.spi.entity.EntityNewTypeProvider;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.capabilities.JChemSchemaCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.df.impl.db.entity.DBExistingEntityJChemBaseNT;
import com.im.ijc.df.impl.db.entity.DBExistingEntityJChemCartJChemBaseNT;
import com.im.ijc.df.impl.db.entity.DBExistingEntityJChemCartStandardNT;
import com.im.ijc.df.impl.db.entity.DBExistingEntityStandardNT;
import com.im.ijc.df.impl.db.entity.DBNewEntityJChemBaseNT;
import com.im.ijc.df.impl.db.entity.DBNewEntityJChemCartJChemBaseNT;
import com.im.ijc.df.impl.db.entity.DBNewEntityJChemCartStandardNT;
import com.im.ijc.df.impl.db.entity.DBNewEntitySqlNT;
import com.im.ijc.df.impl.db.entity.DBNewEntityStandardNT;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public final class DBEntitiesNewTypesProvider implements EntityNewTypeProvider
{
    private static final Logger LOG = Logger.getLogger(DBEntitiesNewTypesProvider.class.getName());

    
    @Override
    public List<DFNewType<DFEntity>> getNewTypes(DBEntitiesContainer container)
    {
        DBSchemaImpl schemaImpl = container.getSchemaImpl();

        List<DFNewType<DFEntity>> list = new ArrayList<>();
        // A null capability means the schema is not JChem-enabled, and only the three plain types
        // are returned.
        JChemSchemaCapability jcap = DIFUtilities.findCapability(schemaImpl, JChemSchemaCapability.class);
        if (jcap != null) 
        {
            DBDatabaseInfo dbInfo = schemaImpl.getDBInfo();
            // A non-null cartridge owner enables the cartridge-standard new and existing types.
            if (dbInfo.getCartridgeOwner() != null) 
            {
                list.add(new DBNewEntityJChemCartStandardNT(container));
                list.add(new DBExistingEntityJChemCartStandardNT(container));
                // On a version mismatch, only the cartridge JChemBase pair is withheld; the
                // cartridge-standard and plain JChemBase types are still listed.
                if (isCartridgeJChemTableVersionCurrent(dbInfo))
                {
                    list.add(new DBNewEntityJChemCartJChemBaseNT(container));
                    list.add(new DBExistingEntityJChemCartJChemBaseNT(container));
                }
                else
                {
                    LOG.info("Disabling creation and promotion of existing cart/jcb tables as JChem table versions differ");
                }
            }

            // Plain JChemBase types depend only on the capability, not on the cartridge.
            list.add(new DBNewEntityJChemBaseNT(container));
            list.add(new DBExistingEntityJChemBaseNT(container));
        }


        list.add(new DBNewEntityStandardNT(container));
        list.add(new DBNewEntitySqlNT(container));
        list.add(new DBExistingEntityStandardNT(container));

        return list;
    }

    private static boolean isCartridgeJChemTableVersionCurrent(DBDatabaseInfo dbInfo)
    {
        Integer compareTableVersions = dbInfo.isCartridgeJChemTableVersionCurrent();
        // The check passes only when the comparison result is exactly 0; a null result, or any
        // non-zero value such as 1, gives false.
        return compareTableVersions != null && compareTableVersions == 0;
    }
}
