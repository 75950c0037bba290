/*
 * Creates SQL entities from entity DTOs and ignores every other implementation type. createEntity
 * returns null for a non-matching type, so other providers can handle it. For a match it checks
 * the DDL lock, builds the instance from the EntityInfo and table set, and then applies the DTO's
 * extra attributes.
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

public final class SQLEntityFromDTO implements EntityFromDTOProvider {
    private final static Logger LOG = Logger.getLogger(SQLEntityFromDTO.class.getName());
    @Override
    public DBEntityAbstractImpl createEntity(DBSchemaImpl sh, AbstractEntityInfo entityXml, TableSetInfo tables, DFEnvironmentRW env) {
        // Null here means "not mine", not failure.
        if(!"IJC_Default_Implementation_v1_DBEntitySql".equals(entityXml.getImplType())) {
            return null;
        }
        // The lock test comes before any instance is built.
        DBLockingUtilities.testDDLLock(sh, env);
        if(LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "Creating SQL Entity from XML: {0}", entityXml);
        }
        DBEntitySqlImpl result = DBEntitySqlImpl.createInstance(sh, (EntityInfo) entityXml, tables, env);
        // The extra attributes are applied after construction, converted from the DTO's property
        // list to a map.
        result.initXAttributes(InfoUtils.propsToMap(entityXml.getXAttributes()), env);
        return result;
    }
}
