/*
 * Entity handler for promoting an existing JChem cartridge standard table. Unlike the other JChem
 * handlers, createOperations does not use the shared helper and builds the entity operation
 * itself, with the value generator from the options. It promotes the chosen ID column with the
 * options' ID field type and adds a field for each other integer or text primary key column. Last
 * come the JChem structure fields, using the options' structure column name.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.ijc.db.dao.data.generators.DFValueGenerator;
import com.google.common.collect.Lists;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.JChemCartridgeStandardCapability;
import com.im.df.impl.db.entity.DBEntityJChemCartStandardImpl;
import com.im.df.impl.db.entity.JChemEntityUtils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

public class DBExistingEntityJChemCartStandardNT extends DBExistingEntityAbstractJChemNT<DBExistingEntityJChemCartStandardNTO> {

    public DBExistingEntityJChemCartStandardNT(DBEntitiesContainer parentContainer) {
        super(parentContainer);
    }

    @Override
    public String getType() {
        return "IJC_Default_Implementation_v1_DBEntityJChemCartStandard";
    }

    protected String getTableManagerTableType() {
        return "cart/std";
    }

    public String getName() {
        return NbBundle.getMessage(DBExistingEntityJChemCartStandardNT.class, "NAME_existJChemCartStandardTable");
    }

    @Override
    protected DBExistingEntityJChemCartStandardNTO createOptions() {
        DBExistingEntityJChemCartStandardNTO nto = new DBExistingEntityJChemCartStandardNTO(getContainer(),
                NbBundle.getMessage(DBExistingEntityJChemCartStandardNT.class, "NAME_defaultStructureEntity"));
        nto.init();
        return nto;
    }

    @Override
    public List<Class> getCapabilityTypes() {
        List<Class> base = super.getCapabilityTypes();
        base.add(JChemCartridgeStandardCapability.class);
        return base;
    }

    protected DBEntityAbstractImpl createEntity(AbstractEntityInfo dto, DFEnvironmentRW env) {
        return DBEntityJChemCartStandardImpl.createInstance(getContainer().getSchemaImpl(), (EntityInfo) dto, null, env);
    }

    /**
     * Returns the entity GUID after appending, in order, the entity op, the ID field op, any extra
     * primary key field ops and the JChem structure field ops.
     */
    protected String createOperations(List<OperationDefinition> ops) {
        DBExistingEntityJChemCartStandardNTO opts = getOptions();
        final String pkColumnName = opts.getIdFieldColumnInfo().getColumnName();
        final TableSetInfo tsi = getTableSetInfo();

        // Same flag encoding as the shared helper: "TRUE" or "FALSE".
        Map<String, String> props = new HashMap<>();
        props.put("duplicateFiltering", Boolean.toString(opts.isDuplicateFiltering()).toUpperCase());
        props.put("emptyStructuresAllowed", Boolean.toString(opts.isEmptyStructuresAllowed()).toUpperCase());

        DFValueGenerator.Options vgOpts = opts.getValueGeneratorOptions();
        // Wraps the options' value generator properties and type in the DTO the entity operation
        // carries.
        EntityInfo.ValueGeneratorDTO vgi = new EntityInfo.ValueGeneratorDTO(vgOpts.getProperties(), vgOpts.getType());

        // Both GUIDs exist before either operation is built because each refers to the other.
        String etyID = Utils.createGuid();
        String idFldID = Utils.createGuid();

        OperationDefinition createEntityOpDef = OperationDefinitionFactory.promoteEntity(
                getSchemaImpl().getId(), etyID, tsi, vgi, pkColumnName,
                idFldID, getType(), opts.getNewDFItemName(), opts.getDescription(), props);
        ops.add(createEntityOpDef);

        // Only the first table of the table set is used for column and primary key lookups; the
        // set must hold at least one table.
        DBTableInfo ti = tsi.getTableInfos()[0];
        DBColInfo ci = ti.getColumn(pkColumnName);

        // Here the ID field keeps the column name as its display name and takes its JDBC type from
        // the table metadata, not from the options' column info.
        OperationDefinition idFieldOpDef = OperationDefinitionFactory.promoteField(
                getSchemaImpl().getId(), etyID, idFldID, Collections.singletonList(pkColumnName),
                Collections.singletonList(ci.getJdbcType()), Collections.singletonList(null), null, null,
                pkColumnName, opts.getIdFieldType(), 0, AbstractFieldInfo.Required.AUTO,
                Collections.singletonList(Boolean.FALSE), null);
        ops.add(idFieldOpDef);

        // the remaining primary key columns become fields of their own
        List<String> pkColumns = Lists.newArrayList();
        // Null entries and the chosen ID column are skipped, comparing case-insensitively; for
        // example a key of ROW_KEY and CD_ID with ID column cd_id leaves only ROW_KEY.
        for (String col : ti.getPrimaryKeyColumns()) {
            if (col != null && !pkColumnName.equalsIgnoreCase(col)) {
                pkColumns.add(col);
            }
        }

        for (String pkColumn : pkColumns) {
            String fieldID = Utils.createGuid();
            DBColInfo colInfo = ti.getColumn(pkColumn);
            DBDatabaseInfo.PKType pkType = colInfo.getColumnType().getPrimaryKeyType();

            // Integer keys become integer standard fields and text keys text standard fields; a
            // column of any other primary key type gets no field.
            String fieldType;
            if (pkType == DBDatabaseInfo.PKType.INTEGER) {
                fieldType = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl";
            } else if (pkType == DBDatabaseInfo.PKType.TEXT) {
                fieldType = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextImpl";
            } else {
                continue;
            }

            OperationDefinition pkFieldOpDef = OperationDefinitionFactory.promoteField(
                    getSchemaImpl().getId(), etyID, fieldID, Collections.singletonList(pkColumn),
                    Collections.singletonList(colInfo.getJdbcType()), Collections.singletonList(null), null, null,
                    pkColumn, fieldType, 0, AbstractFieldInfo.Required.AUTO,
                    Collections.singletonList(Boolean.FALSE), null);
            ops.add(pkFieldOpDef);
        }

        // Passes 1 where the JChem Base handlers pass 0, and the options' structure column name
        // rather than the lower-case constant.
        JChemEntityUtils.addJChemSpecialFields(
                getSchemaImpl(), ops, etyID, opts.getJChemTableType(), 1,
                opts.getStructureColumnName(), null, tsi);

        return etyID;
    }

}
