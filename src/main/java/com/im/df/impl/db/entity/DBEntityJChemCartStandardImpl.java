/*
 * Represents an entity backed by a JChem Standard cartridge table set, created through
 * createInstance, which constructs it and then runs fixPropertyEditing, where duplicateFiltering
 * is made read-only on top of the superclass rules. Its column-name validator checks new names
 * against the columns of both the entity's main table and its JChem table, so a clash with either
 * is caught. Dissimilarity metrics are read through JChemSearch over a connection handler that is
 * prepared for the property table and released again whatever the outcome.
 */
package com.im.df.impl.db.entity;

import chemaxon.jchem.db.JChemSearch;
import chemaxon.util.ConnectionHandler;

import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaManager;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeAbstractTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeStandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.ConnectionHandlerSupport;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.InfoCapability;
import com.im.df.api.capabilities.JChemCartridgeStandardCapability;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Implementation of a JChem Standard cartridge entity.
 *
 */
final public class DBEntityJChemCartStandardImpl extends DBEntityAbstractJChemImpl
        implements JChemCartridgeStandardCapability, InfoCapability {

    private static final Logger LOG = Logger.getLogger(DBEntityJChemCartStandardImpl.class.getName());

    private static final String ENTITY_TYPE = "IJC_Default_Implementation_v1_DBEntityJChemCartStandard";

    private DBEntityJChemCartStandardImpl(final DBSchemaImpl schema,
            EntityInfo dto, final TableSetInfo tsi, final DFEnvironmentRW env) {
        super(schema, dto, tsi, env);
    }

    @Override
    protected String getTableManagerTableType() {
        return "cart/std";
    }

    public static DBEntityJChemCartStandardImpl createInstance(
            final DBSchemaImpl schema, final EntityInfo dto, final TableSetInfo tsi, final DFEnvironmentRW env) {
        DBEntityJChemCartStandardImpl inst = new DBEntityJChemCartStandardImpl(schema, dto, tsi, env);
        inst.fixPropertyEditing(env);
        return inst;
    }

    @Override
    public String getType() {
        return ENTITY_TYPE;
    }

    /**
     * Different validator for cartridge entity, the columns of the JChem table are checked as well.
     */
    @Override
    public DBNameUtils.Validator createColumnNameValidator() {
        // The first table info is the entity's main table; its column list is re-read from the
        // schema by schema and name, while the JChem table's columns come from the array slot
        // given by the JChem table set info.
        DBTableInfo[] tableInfos = getTableInfos();

        DBTableInfo tbl = tableInfos[0];

        String[] colNames = DBNameUtils.getColumnNamesFor(
                getSchemaImpl().getTableInfo(
                        tbl.getSchema(), tbl.getName()), new String[0]);
        String[] colNamesJChem = DBNameUtils.getColumnNamesFor(tableInfos[getJChemTableSetInfo().getJChemTableIndex()], new String[0]);

        // Concatenates both lists with the main table first: with 3 main columns and 5 JChem
        // columns the array has 8 entries, the JChem names at indexes 3 to 7.
        String[] colAlls = new String[colNames.length + colNamesJChem.length];
        System.arraycopy(colNames, 0, colAlls, 0, colNames.length);
        System.arraycopy(colNamesJChem, 0, colAlls, colNames.length, colNamesJChem.length);

        // Names are validated as COLUMN names against the combined list and the database's maximum
        // column name length.
        DBNameUtils.DefaultValidator validator = new DBNameUtils.DefaultValidator(
                DBNameUtils.VType.COLUMN, colAlls, getSchemaImpl().getDBInfo().getMaxColumnNameLength());
        return new DBEntityAbstractJChemImpl.ColValidator(validator);
    }

    @Override
    public String getTooltip() {
        String tableType = NbBundle.getMessage(DBEntityJChemBaseImpl.class, "NAME_EntityTypeCartStd");
        return TooltipUtils.getEntityTooltip(this.getName(), tableType, this.getTableName());
    }

    @Override
    void fixPropertyEditing(DFEnvironmentRW env) {
        super.fixPropertyEditing(env);
        // Applied after the superclass pass, so this entity's setting is the one left in force for
        // duplicateFiltering.
        this.setPropertyEditable("duplicateFiltering", false, env);
    }

    @Override
    public String getCartridgeIndexName() {
        if (getTableSetInfo() instanceof JChemCartridgeAbstractTableSetInfo) {
            return ((JChemCartridgeAbstractTableSetInfo) getTableSetInfo()).getIndexName();
        }
        return null;
    }

    @Override
    JChemSearch.DissimilarityMetrics retrieveDissimilarityMetrics() {
        // The cast assumes a standard cartridge table set info; any other kind fails here with
        // ClassCastException before a connection handler is prepared.
        final JChemCartridgeStandardTableSetInfo desc = (JChemCartridgeStandardTableSetInfo) getTableSetInfo();
        String structureTable = desc.getTableNames()[0].toString();
        String cartridgeIndexTable = desc.getIndexTableName().toString();
        // The handler is prepared against the schema manager's data source with the property table
        // name, and the finally block hands it back to the same data source even when the search
        // throws.
        ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(getDBSchemaManager().getDataSource(),
                desc.getPropertyTable().toString());
        LOG.log(Level.FINE, "Preparing dissimilarity metrics for table {0}", structureTable);
        try {
            return JChemSearch.getDissimilarityMetrics(
                    conh, cartridgeIndexTable, structureTable, desc.getStructureColumnName());
        } catch (SQLException sqle) {
            // SQLException is wrapped in an unchecked IllegalStateException, keeping the cause,
            // since the method declares no checked exceptions.
            throw new IllegalStateException("Failed to retreive molecular descriptors", sqle);
        } finally {
            ConnectionHandlerSupport.releaseConnectionHandler(conh, getDBSchemaManager().getDataSource());
        }
    }

    private DBSchemaManager getDBSchemaManager() {
        return getSchemaImpl().getDBSchemaManager();
    }
}
