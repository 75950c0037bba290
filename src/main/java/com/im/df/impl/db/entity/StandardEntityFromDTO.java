/*
 * Creates standard entities from entity DTOs and returns null for any other implementation type. A
 * matching DTO is built after the DDL lock check, and its extra attributes are then applied. It
 * follows the same steps as the SQL provider but with the standard implementation class.
 */
package com.im.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.spi.entity.EntityFromDTOProvider;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class StandardEntityFromDTO implements EntityFromDTOProvider {
    private final static Logger LOG = Logger.getLogger(StandardEntityFromDTO.class.getName());
    @Override
    public DBEntityAbstractImpl createEntity(DBSchemaImpl schema, AbstractEntityInfo entityXml, TableSetInfo tables, DFEnvironmentRW env) {
        // Returning null lets another registered provider try this DTO.
        if(!"IJC_Default_Implementation_v1_DBEntityStandard".equals(entityXml.getImplType())) {
            return null;
        }
        DBLockingUtilities.testDDLLock(schema, env);
        if(LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "Creating Standard Entity from XML: {0}", entityXml);
        }
        // The DTO is cast to EntityInfo, so a matching implementation type must arrive as an
        // EntityInfo.
        DBEntityStandardImpl result = DBEntityStandardImpl.createInstance(schema, (EntityInfo) entityXml, tables, env);
        result.initXAttributes(InfoUtils.propsToMap(entityXml.getXAttributes()), env);
        return result;
    }
}
