/*
 * Creates entities for the three JChem-based implementation types and returns null for all others.
 * Each type requires a matching table-set class: the base type needs an AbstractJChemTableSetInfo,
 * and both cartridge types need a JChemCartridgeAbstractTableSetInfo. A mismatch throws
 * MissingItemException with a localized message. After construction the DTO's extra attributes are
 * applied to the new entity.
 */
package com.im.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.item.MissingItemException;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.spi.entity.EntityFromDTOProvider;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeAbstractTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public final class StructureEntityFromDTO implements EntityFromDTOProvider {
    private final static Logger LOG = Logger.getLogger(StructureEntityFromDTO.class.getName());
    @Override
    public DBEntityAbstractImpl createEntity(DBSchemaImpl sh, AbstractEntityInfo entityXml, TableSetInfo tables, DFEnvironmentRW env) {
        String implType = entityXml.getImplType();
        // The guard admits only these three types, so one of the branches below always assigns
        // result.
        if (!"IJC_Default_Implementation_v1_DBEntityJChemBase".equals(implType)
                && !"IJC_Default_Implementation_v1_DBEntityJChemCartJChemBase".equals(implType)
                && !"IJC_Default_Implementation_v1_DBEntityJChemCartStandard".equals(implType)) {
            return null;
        }
        if(LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "Creating JChem Entity from XML: {0}", entityXml);
        }
        String entityName = entityXml.getName();
        String entityType = entityXml.getImplType();
        
        
        DBEntityAbstractJChemImpl result = null;
        if ("IJC_Default_Implementation_v1_DBEntityJChemBase".equals(entityType)) {
            // A null tables value also fails instanceof, so the message reports it as "null".
            // Otherwise the message shows the entity name, the expected class and the actual class
            // simple name.
            if(!(tables instanceof AbstractJChemTableSetInfo)) {
                throw new MissingItemException(NbBundle.getMessage(StructureEntityFromDTO.class, "MSG_EntityTablesMissing", entityName, AbstractJChemTableSetInfo.class.getSimpleName(), tables == null ? "null" : tables.getClass().getSimpleName()));
            }
            result = DBEntityJChemBaseImpl.createInstance(sh, (EntityInfo) entityXml, tables, env);
        } else if ("IJC_Default_Implementation_v1_DBEntityJChemCartJChemBase".equals(entityType)) {
            // Suppose the type is JChemCartJChemBase but tables is only an
            // AbstractJChemTableSetInfo that does not extend the cartridge class. The check then
            // fails and the exception is thrown before any instance is created.
            if(!(tables instanceof JChemCartridgeAbstractTableSetInfo)) {
                throw new MissingItemException(NbBundle.getMessage(StructureEntityFromDTO.class, "MSG_EntityTablesMissing", entityName, JChemCartridgeAbstractTableSetInfo.class.getSimpleName(), tables == null ? "null" : tables.getClass().getSimpleName()));
            }
            result = DBEntityJChemCartJChemBaseImpl.createInstance(sh, (EntityInfo) entityXml, tables, env);
        } else if ("IJC_Default_Implementation_v1_DBEntityJChemCartStandard".equals(entityType)) {
            if(!(tables instanceof JChemCartridgeAbstractTableSetInfo)) {
                throw new MissingItemException(NbBundle.getMessage(StructureEntityFromDTO.class, "MSG_EntityTablesMissing", entityName, JChemCartridgeAbstractTableSetInfo.class.getSimpleName(), tables == null ? "null" : tables.getClass().getSimpleName()));
            }
            result = DBEntityJChemCartStandardImpl.createInstance(sh, (EntityInfo) entityXml, tables, env);
        }
        // The extra attributes are applied only after the entity exists.
        List<PropInfo> props = entityXml.getXAttributes();
        result.initXAttributes(InfoUtils.propsToMap(props), env);
        return result;
    }
}
