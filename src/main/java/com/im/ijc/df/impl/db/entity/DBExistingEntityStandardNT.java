/*
 * Offers an existing database table as a new standard entity. The options object holds the user's
 * choices, and createOperations turns them into two operation definitions: one promotes the table
 * to an entity and the other promotes its primary key column to the ID field. Both definitions
 * share freshly generated entity and ID-field identifiers, so the second refers to the entity made
 * by the first. createEntity later builds the entity from the resulting entity DTO.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.entity.newtype.DBExistingEntityAbstractNT;
import com.chemaxon.dif.db.api.entity.newtype.DBExistingEntityNTO;
import com.chemaxon.ijc.db.dao.data.generators.DFValueGenerator;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.impl.db.entity.DBEntityStandardImpl;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.util.Collections;
import java.util.List;

import org.openide.util.NbBundle;

public class DBExistingEntityStandardNT extends DBExistingEntityAbstractNT<DBExistingEntityNTO> {

    public DBExistingEntityStandardNT(final DBEntitiesContainer dBEntitiesContainer) {
        super(dBEntitiesContainer);
    }

    @Override
    protected DBExistingEntityNTO createOptions() {
        // The same localized name serves as the default item name and is also what getName
        // returns.
        final DBExistingEntityNTO opts = new DBExistingEntityNTO(getContainer(), NbBundle.getMessage(DBExistingEntityStandardNT.class, "NAME_existDBTable"), getType());
        opts.init();
        return opts;
    }

    public String getName() {
        return NbBundle.getMessage(DBExistingEntityStandardNT.class, "NAME_existDBTable");
    }

    @Override
    public String getType() {
        return "IJC_Default_Implementation_v1_DBEntityStandard";
    }

    protected String getTableManagerTableType() {
        return "std";
    }

    protected DBEntityAbstractImpl createEntity(final AbstractEntityInfo dto, final DFEnvironmentRW env) {
        return DBEntityStandardImpl.createInstance(getContainer().getSchemaImpl(), (EntityInfo) dto, null, env);
    }

    protected String createOperations(final List<OperationDefinition> ops) {
        final DBExistingEntityNTO opts = getOptions();
        final String pkColumnName = opts.getIdFieldColumnInfo().getColumnName();

        final TableSetInfo tDesc = getTableSetInfo();

        final DFValueGenerator.Options vgOpts = opts.getValueGeneratorOptions();
        final EntityInfo.ValueGeneratorDTO vgi = new EntityInfo.ValueGeneratorDTO(vgOpts.getProperties(), vgOpts.getType());

        // New identifiers are made on each call; idFldID goes into both operations, so the
        // entity's declared ID field and the promoted field are the same one.
        final String etyID = Utils.createGuid();
        final String idFldID = Utils.createGuid();

        final OperationDefinition createEntityOpDef = OperationDefinitionFactory.promoteEntity(getSchemaImpl().getId(),
                etyID,
                tDesc,
                vgi,
                pkColumnName,
                idFldID,
                getType(),
                opts.getNewDFItemName(),
                opts.getDescription(),
                null);
        // The entity operation is added before the field operation that refers to etyID, keeping
        // the list in dependency order.
        ops.add(createEntityOpDef);

        // The primary key column is looked up in the first table of the set to copy its JDBC type
        // into the field definition; ci is used without a check, so that column must exist there.
        final DBColInfo ci = tDesc.getTableInfos()[0].getColumn(pkColumnName);

        final OperationDefinition idFieldOpDef = OperationDefinitionFactory.promoteField(getSchemaImpl().getId(),
                etyID,
                idFldID,
                Collections.singletonList(pkColumnName),
                Collections.singletonList(ci.getJdbcType()),
                Collections.singletonList(null),
                null,
                null,
                pkColumnName,
                opts.getIdFieldType(),
                0,
                AbstractFieldInfo.Required.AUTO,
                Collections.singletonList(Boolean.FALSE),
                null);
        ops.add(idFieldOpDef);
        // The entity identifier is returned so the caller can relate further operations to the new
        // entity.
        return etyID;
    }
}
