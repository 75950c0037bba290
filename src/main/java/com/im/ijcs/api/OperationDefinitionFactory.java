/*
 * Builds the OperationDefinition objects that the DDL service performs. Each action runs only when
 * perform is called with a Context, and it does one of three kinds of work: it runs plain DDL
 * through executeDDL, it drives the structure toolkit through a connection handler opened on a
 * property table, or it stores, replaces and removes item definitions through the Context's item
 * methods. Every action returns ModelChangeDescription records tagged with its own operation id. A
 * later operation finds what an earlier one made by passing that id to Context.getChanges
 * (madeTable, and the column scan in addField), so the batch must perform the earlier operation
 * first. The item helpers read each written item back, so the reported new item is its stored
 * form.
 */
package com.im.ijcs.api;

import chemaxon.jchem.db.Cartridge;
import chemaxon.jchem.db.UpdateHandler;

import com.chemaxon.ijc.db.dao.data.generators.SequenceValueGenerator;
import com.chemaxon.ijc.db.dao.data.generators.SequenceValueGeneratorOptions;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemPropertyTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.ConnectionHandlerSupport;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.sharing.DFSharing;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.ExportTemplateInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription.ChangeType;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription.MetaDataType;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription.PhysicalType;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;
import com.im.df.util.ChemicalTermsExpressionUtils;
import com.im.df.util.JChemTableUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.openide.util.NbBundle;

/**
 * Makes the operations the DDL service performs. Table and column operations run plain DDL; item
 * operations store, replace or remove item definitions. The JChem structure table operations are
 * done by the toolkit, the index operations by its cartridge: without the cartridge they fail.
 */
public final class OperationDefinitionFactory {

    /**
     * Only static factories; no instance is ever made.
     */
    private OperationDefinitionFactory() {
    }

    // ---- tables and columns

    /**
     * Creates a table with the given columns.
     */
    public static OperationDefinition addTableSetGeneric(String schemaId, String dbSchema, String table,
            List<DBDatabaseInfo.NativeType> types, List<String> columnNames) {
        // Built at perform time. columnNames and types are parallel lists paired by index: with
        // columnNames [ID, NAME], the two type definitions are appended in the same order, giving
        // "ID <def0>, NAME <def1>". types must have at least as many entries as columnNames or get
        // throws IndexOutOfBoundsException; extra types are not read.
        return new OperationDefinition("addTableSetGeneric", (ctx, opId) -> {
            List<String> cols = new ArrayList<>();
            for (int i = 0; i < columnNames.size(); i++) {
                cols.add(columnNames.get(i) + " " + types.get(i).columnDefinition());
            }
            // qualified leaves the name bare when dbSchema is null, so the table is created in the
            // connection's default schema.
            ctx.executeDDL("CREATE TABLE " + qualified(dbSchema, table) + " (" + String.join(", ", cols) + ")");
            // The new item is a SchemaQualifiedName, which is what madeTable looks for when a
            // later operation refers to this one's id.
            return List.of(tableChange(opId, ChangeType.CREATE, dbSchema, table));
        });
    }

    /**
     * Creates the table of a new standard entity: an INTEGER primary key column and optionally one
     * more column.
     *
     * @param extraColumnDefinition the definition ("NAME TYPE") of the extra column, or null
     */
    public static OperationDefinition addTableSetStd(String schemaId, String dbSchema, String table, String idColumn,
            String extraColumnDefinition) {
        return new OperationDefinition("addTableSetStd", (ctx, opId) -> {
            // Example: idColumn "CD_ID" and extra "NAME VARCHAR(100)" give "CD_ID INTEGER NOT NULL
            // PRIMARY KEY, NAME VARCHAR(100)"; with a null extra only the key column is defined.
            String cols = idColumn + " INTEGER NOT NULL PRIMARY KEY"
                    + (extraColumnDefinition == null ? "" : ", " + extraColumnDefinition);
            ctx.executeDDL("CREATE TABLE " + qualified(dbSchema, table) + " (" + cols + ")");
            return List.of(tableChange(opId, ChangeType.CREATE, dbSchema, table));
        });
    }

    /**
     * Creates a database view for an entity defined by a SELECT statement.
     */
    public static OperationDefinition addTableSetInlineViewStd(String schemaId, String dbSchema, String name, String sql,
            String idColumn) {
        // The SELECT text is appended after AS exactly as given.
        return new OperationDefinition("addTableSetInlineViewStd", (ctx, opId) -> {
            ctx.executeDDL("CREATE VIEW " + qualified(dbSchema, name) + " AS " + sql);
            // The view is reported as a TABLE change with a SchemaQualifiedName, so addEntity can
            // find it through madeTable like a real table.
            return List.of(tableChange(opId, ChangeType.CREATE, dbSchema, name));
        });
    }

    /**
     * Replaces the SELECT statement of the view of an entity.
     */
    public static OperationDefinition updateTableSetInlineViewStd(String schemaId, String dbSchema, String name,
            String sql) {
        return new OperationDefinition("updateTableSetInlineViewStd", (ctx, opId) -> {
            // The view is dropped before it is created again so that the name is free for CREATE
            // VIEW. The two statements are separate executeDDL calls.
            ctx.executeDDL("DROP VIEW " + qualified(dbSchema, name));
            ctx.executeDDL("CREATE VIEW " + qualified(dbSchema, name) + " AS " + sql);
            // Reported as an UPDATE of the same name, because the view keeps its name.
            return List.of(tableChange(opId, ChangeType.UPDATE, dbSchema, name));
        });
    }

    /**
     * Renames one table of a table set.
     */
    public static OperationDefinition updateTableName(String schemaId, TableSetInfo tsi, int tableIndex, String newName) {
        // The table info is read from tsi when the operation is performed, not when the factory is
        // called.
        return new OperationDefinition("updateTableName", (ctx, opId) -> {
            // tableIndex picks one table of the set; an index outside the array throws
            // ArrayIndexOutOfBoundsException at perform time.
            DBTableInfo table = tsi.getTableInfos()[tableIndex];
            // newName is used without a schema prefix, so the table stays in its schema.
            ctx.executeDDL("RENAME TABLE " + qualified(table.getSchema(), table.getName()) + " TO " + newName);
            // Reports the old schema with the new name. madeTable on this operation's id therefore
            // yields the renamed table, which updateEntity uses through dependsOnOpId.
            return List.of(tableChange(opId, ChangeType.UPDATE, table.getSchema(), newName));
        });
    }

    /**
     * Drops a table.
     */
    public static OperationDefinition dropTable(String dbSchema, String table) {
        // dropJChemPropertyTable also ends here.
        return new OperationDefinition("dropTable", (ctx, opId) -> {
            ctx.executeDDL("DROP TABLE " + qualified(dbSchema, table));
            return List.of(tableChange(opId, ChangeType.DELETE, dbSchema, table));
        });
    }

    /**
     * Adds a column to a table.
     */
    public static OperationDefinition addColumn(String dbSchema, String table, String columnName,
            DBDatabaseInfo.NativeType type) {
        // addColumnTo reports the column name as the new item, and addField collects it from
        // there.
        return new OperationDefinition("addColumn", (ctx, opId) -> List.of(addColumnTo(ctx, opId, qualified(dbSchema, table),
                columnName, type.columnDefinition())));
    }

    /**
     * Drops a column of a table.
     */
    public static OperationDefinition dropColumn(String dbSchema, String table, String columnName) {
        // The dropped column name is reported as the old item and the new item is null.
        return new OperationDefinition("dropColumn", (ctx, opId) -> List.of(dropColumnOf(ctx, opId, qualified(dbSchema, table),
                columnName)));
    }

    /**
     * A sequence that starts at 1.
     */
    public static OperationDefinition addSequence(String dbSchema, String name) {
        // Reported as a TABLE change carrying a SchemaQualifiedName, so addEntity can resolve
        // sequenceOpId with the same madeTable lookup it uses for tables.
        return new OperationDefinition("addSequence", (ctx, opId) -> {
            ctx.executeDDL("CREATE SEQUENCE " + qualified(dbSchema, name) + " AS INTEGER START WITH 1");
            return List.of(new ModelChangeDescription(opId, ChangeType.CREATE, MetaDataType.DB_ITEM, PhysicalType.TABLE,
                    null, null, new SchemaQualifiedName(dbSchema, name)));
        });
    }

    /**
     * The constraint name is used bare. The columns are joined with ", " into one UNIQUE list.
     */
    public static OperationDefinition addUniqueConstraint(String dbSchema, String table, String name, List<String> columns) {
        // Reported as an UPDATE of the constrained table; the constraint itself gets no change
        // record.
        return new OperationDefinition("addUniqueConstraint", (ctx, opId) -> {
            ctx.executeDDL("ALTER TABLE " + qualified(dbSchema, table) + " ADD CONSTRAINT " + name + " UNIQUE ("
                    + String.join(", ", columns) + ")");
            return List.of(tableChange(opId, ChangeType.UPDATE, dbSchema, table));
        });
    }

    /**
     * @param onDelete the ON DELETE action (e.g. CASCADE), or null for the default
     * @param onUpdate the ON UPDATE action, or null for the default
     */
    public static OperationDefinition addForeignKey(String fkName, String srcSchema, String srcTable, String dstSchema,
            String dstTable, String[] srcColumns, String[] dstColumns, String onDelete, String onUpdate) {
        // Columns are paired by position; their array lengths are not compared here. Example:
        // srcColumns [A, B], dstColumns [X, Y], onDelete "CASCADE" and onUpdate null give "...
        // FOREIGN KEY (A, B) REFERENCES dst (X, Y) ON DELETE CASCADE".
        return new OperationDefinition("addForeignKey", (ctx, opId) -> {
            ctx.executeDDL("ALTER TABLE " + qualified(srcSchema, srcTable) + " ADD CONSTRAINT " + fkName
                    + " FOREIGN KEY (" + String.join(", ", srcColumns) + ") REFERENCES " + qualified(dstSchema, dstTable)
                    + " (" + String.join(", ", dstColumns) + ")"
                    + (onDelete == null ? "" : " ON DELETE " + onDelete)
                    + (onUpdate == null ? "" : " ON UPDATE " + onUpdate));
            // The change is recorded on the source table, the one that was altered.
            return List.of(tableChange(opId, ChangeType.UPDATE, srcSchema, srcTable));
        });
    }

    // ---- JChem structure tables, done by the toolkit and its cartridge

    /**
     * Creates a JChem structure table described by an existing property table. A table type that
     * needs a licence (Markush) is refused without it.
     */
    public static OperationDefinition addTableSetJCB(String schemaId, String dbSchema, String table, String propSchema,
            String propTable, int tableType, int numberOfInts, int numberOfOnes, int numberOfEdges, boolean absoluteStereo,
            boolean tautomerDuplicateChecking, String standardizerConfig) {
        // The licence check comes before any toolkit call, so a refused table type creates
        // nothing.
        return new OperationDefinition("addTableSetJCB", (ctx, opId) -> {
            checkTableTypeLicense(tableType);
            // The handler is opened on the property table that describes the new table;
            // UpdateHandler then creates the structure table at dbSchema.table with the given
            // fingerprint and duplicate settings.
            withToolkit(ctx, new SchemaQualifiedName(propSchema, propTable), conh -> UpdateHandler.createStructureTable(conh,
                    qualified(dbSchema, table), tableType, numberOfInts, numberOfOnes, numberOfEdges, absoluteStereo,
                    tautomerDuplicateChecking, standardizerConfig));
            return List.of(tableChange(opId, ChangeType.CREATE, dbSchema, table));
        });
    }

    /**
     * Creates a JChem property table with the given properties.
     */
    public static OperationDefinition addTableSetJChemProperty(String schemaId, String dbSchema, String table,
            Map<String, String> props) {
        // The handler is opened on the same table name that createPropertyTable makes, and props
        // is passed through unchanged.
        return new OperationDefinition("addTableSetJChemProperty", (ctx, opId) -> {
            withToolkit(ctx, new SchemaQualifiedName(dbSchema, table), conh -> UpdateHandler.createPropertyTable(conh, props));
            return List.of(tableChange(opId, ChangeType.CREATE, dbSchema, table));
        });
    }

    /**
     * Unlike the other factories, this one reads the table info when it is called, not at perform
     * time.
     */
    public static OperationDefinition dropJChemPropertyTable(JChemPropertyTableSetInfo tsi) {
        // The property table is taken as the first table info of the set.
        DBTableInfo table = tsi.getTableInfos()[0];
        // Removed with plain DROP TABLE DDL rather than through the toolkit.
        return dropTable(table.getSchema(), table.getName());
    }

    /**
     * A table type that needs a licence (Markush) is refused without it.
     */
    private static void checkTableTypeLicense(int tableType) {
        // tableTypeNeedsLicense returns the name of the missing licence, or null when the type
        // needs none or the licence is present.
        String missingLicense = JChemTableUtils.tableTypeNeedsLicense(tableType);
        if (missingLicense != null) {
            // The bundle message gets the missing licence name as its argument.
            throw new IllegalStateException(NbBundle.getMessage(OperationDefinitionFactory.class,
                    "EXC_tableTypeNotLicensed", missingLicense));
        }
    }

    /**
     * Has the cartridge index the structure table made by an earlier operation.
     *
     * @param params "JChemPropertiesTable": the property table describing the structure table, "schema.table"
     */
    public static OperationDefinition addJCCIndexToJCBTable(String dbSchema, String indexName, String structureColumn,
            String tableOpId, Map<String, String> params) {
        // The structure table comes from the earlier operation's change list, not from dbSchema.
        return new OperationDefinition("addJCCIndexToJCBTable", (ctx, opId) -> {
            // Throws IllegalArgumentException when tableOpId reported no table.
            SchemaQualifiedName table = madeTable(ctx, tableOpId);
            // This value is a plain string passed on as is, unlike withToolkit, which takes a
            // SchemaQualifiedName.
            String propertyTable = params.get("JChemPropertiesTable");
            ConnectionHandlerSupport.withConnectionHandler(ctx.getDataSource(), propertyTable,
                    conh -> Cartridge.createIndex(conh, table.toString(), indexName, structureColumn));
            // The index is reported as an UPDATE of the indexed table.
            return List.of(tableChange(opId, ChangeType.UPDATE, table.getSchema(), table.getTable()));
        });
    }

    /**
     * Has the cartridge index the structure column of a standard table, its index table described
     * by the property table of the database schema with the given settings.
     */
    public static OperationDefinition addJCCIndexToStdTable(String dbSchema, String table, String propTable, int tableType,
            int numberOfInts, int numberOfOnes, int numberOfEdges, boolean absoluteStereo, boolean duplicateFiltering,
            boolean tautomerDuplicateChecking, String standardizerConfig, String indexName, String structureColumn,
            String tableOpId) {
        // The licence check runs before the index is created, so nothing is made for a refused
        // type.
        return new OperationDefinition("addJCCIndexToStdTable", (ctx, opId) -> {
            checkTableTypeLicense(tableType);
            // A one-element array lets the lambda hand the index table name returned by
            // createIndex back out, because a lambda cannot assign a local variable.
            String[] indexTable = new String[1];
            // The index is created on the standard table. Its settings go to the property table
            // named by propTable in the same database schema.
            withToolkit(ctx, new SchemaQualifiedName(dbSchema, propTable), conh -> indexTable[0] = Cartridge.createIndex(conh,
                    qualified(dbSchema, table), indexName, structureColumn, tableType, numberOfInts, numberOfOnes,
                    numberOfEdges, absoluteStereo, tautomerDuplicateChecking, standardizerConfig));
            // Two changes are reported: an UPDATE of the indexed table, then a CREATE of the index
            // table. The schema prefix is cut off at the first '.': "S.IDX_T" gives "IDX_T", and a
            // name without a dot gives indexOf -1, so substring(0) keeps it whole. The index table
            // is reported under dbSchema. madeTable on this operation returns the indexed table,
            // because it comes first.
            return List.of(tableChange(opId, ChangeType.UPDATE, dbSchema, table),
                    tableChange(opId, ChangeType.CREATE, dbSchema, indexTable[0].substring(indexTable[0].indexOf('.') + 1)));
        });
    }

    /**
     * Adds a chemical terms column to the structure table and computes it for every row. An invalid
     * expression is refused with the message of its validation.
     *
     * @param columnDefinition the type of the column, or null for the definition of the native type
     */
    public static OperationDefinition addChemicalTermsColumn(AbstractJChemTableSetInfo tsi, String columnName,
            Class<?> columnClass, DBDatabaseInfo.NativeType type, String columnDefinition, String formula) {
        // The expression is validated before any DDL, so an invalid formula leaves the table
        // unchanged.
        return new OperationDefinition("addChemicalTermsColumn", (ctx, opId) -> {
            validateChemicalTerms(tsi, formula, columnClass);
            // The column goes on the structure table of the set, not on a table chosen by index.
            DBTableInfo table = tsi.getJChemTableInfo();
            // A non-null columnDefinition takes precedence over the native type's own definition.
            ModelChangeDescription added = addColumnTo(ctx, opId, table.schemaPlusTable(), columnName,
                    columnDefinition == null ? type.columnDefinition() : columnDefinition);
            // Computation comes after the ADD COLUMN because recalculate fills the column, which
            // has to exist first.
            computeChemicalTerms(ctx, tsi, table, columnName, formula);
            return List.of(added);
        });
    }

    /**
     * Replaces the expression of a chemical terms column and computes the column again.
     */
    public static OperationDefinition updateChemicalTermsDefinition(AbstractJChemTableSetInfo tsi, int tableIndex,
            DBColInfo column, String formula) {
        // Validated with a null value class, so the result type of the expression is not checked
        // here, unlike addChemicalTermsColumn.
        return new OperationDefinition("updateChemicalTermsDefinition", (ctx, opId) -> {
            validateChemicalTerms(tsi, formula, null);
            DBTableInfo table = tsi.getTableInfos()[tableIndex];
            // No DDL is run: only the stored expression changes and the existing column is
            // computed again.
            computeChemicalTerms(ctx, tsi, table, column.getColumnName(), formula);
            return List.of(tableChange(opId, ChangeType.UPDATE, table.getSchema(), table.getName()));
        });
    }

    /**
     * Removes a chemical terms column.
     */
    public static OperationDefinition dropChemTermsColumn(AbstractJChemTableSetInfo tsi, DBColInfo column) {
        // The toolkit setting is cleared before the column is dropped, so the stored expression
        // and the column go in that order.
        return new OperationDefinition("dropChemTermsColumn", (ctx, opId) -> {
            DBTableInfo table = tsi.getJChemTableInfo();
            // The setting key is CT_PREFIX plus the column name, the same key computeChemicalTerms
            // writes. A null value clears it.
            withToolkit(ctx, tsi.getPropertyTable(), conh -> UpdateHandler.setTableSetting(conh, table.getName(),
                    UpdateHandler.CT_PREFIX + column.getColumnName(), null));
            return List.of(dropColumnOf(ctx, opId, table.schemaPlusTable(), column.getColumnName()));
        });
    }

    /**
     * Stores a new standardizer configuration as a toolkit setting of the structure table.
     */
    public static OperationDefinition updateStandardizer(String schemaId, AbstractJChemTableSetInfo tsi, String config) {
        return updateJChemSetting("updateStandardizer", tsi, UpdateHandler.STANDARDIZER_CONFIG, config);
    }

    /**
     * Stores the stereo flag as the toolkit setting text "true" or "false".
     */
    public static OperationDefinition updateAbsoluteStereo(String schemaId, AbstractJChemTableSetInfo tsi,
            boolean absoluteStereo) {
        return updateJChemSetting("updateAbsoluteStereo", tsi, UpdateHandler.ABSOLUTE_STEREO,
                Boolean.toString(absoluteStereo));
    }

    /**
     * Writes one toolkit setting of the structure table through a handler on the set's property
     * table. The table is reported as UPDATEd.
     */
    private static OperationDefinition updateJChemSetting(String name, AbstractJChemTableSetInfo tsi, String setting,
            String value) {
        // The setting is keyed by the bare table name, without its schema.
        return new OperationDefinition(name, (ctx, opId) -> {
            DBTableInfo table = tsi.getJChemTableInfo();
            withToolkit(ctx, tsi.getPropertyTable(), conh -> UpdateHandler.setTableSetting(conh, table.getName(), setting, value));
            return List.of(tableChange(opId, ChangeType.UPDATE, table.getSchema(), table.getName()));
        });
    }

    /**
     * @throws IllegalArgumentException with the message of the validation of the expression
     */
    private static void validateChemicalTerms(AbstractJChemTableSetInfo tsi, String formula, Class<?> valueClass) {
        // validateExpression returns null for a valid expression; anything else is taken as the
        // error message.
        String error = new ChemicalTermsExpressionUtils(tsi.getTableType()).validateExpression(formula, valueClass, false, null);
        if (error != null) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Stores the expression of the chemical terms column of the table and computes the column for every row.
     */
    private static void computeChemicalTerms(OperationDefinition.Context ctx, AbstractJChemTableSetInfo tsi,
            DBTableInfo table, String column, String formula) {
        // The setting and the recalculation share one handler, so the recalculation reads the
        // expression that was just stored.
        withToolkit(ctx, tsi.getPropertyTable(), conh -> {
            UpdateHandler.setTableSetting(conh, table.getName(), UpdateHandler.CT_PREFIX + column, formula);
            UpdateHandler.recalculate(conh, table.schemaPlusTable(), null);
        });
    }

    /**
     * Runs the work of the toolkit on a handler of the property table.
     */
    private static void withToolkit(OperationDefinition.Context ctx, SchemaQualifiedName propertyTable,
            ConnectionHandlerSupport.Work work) {
        // The property table name is converted to a string for the handler, and the work runs
        // inside withConnectionHandler.
        ConnectionHandlerSupport.withConnectionHandler(ctx.getDataSource(), propertyTable.toString(), work);
    }

    // ---- entities and fields

    /**
     * Stores a new entity on the table made by an earlier operation.
     *
     * @param tableOpId the operation that made the table
     * @param sequenceOpId the operation that made the sequence of the ids, or null
     */
    public static OperationDefinition addEntity(String schemaId, String entityId, String tableOpId, String sequenceOpId,
            String pkColumn, String idFieldId, String implType, String name, String description, Map<String, String> props) {
        // Both the table and the optional sequence are resolved from earlier operations' changes
        // at perform time.
        return new OperationDefinition("addEntity", (ctx, opId) -> {
            // Throws IllegalArgumentException when tableOpId reported no table.
            SchemaQualifiedName table = madeTable(ctx, tableOpId);
            EntityInfo.ValueGeneratorDTO generator = null;
            // Without a sequence operation the generator stays null.
            if (sequenceOpId != null) {
                SchemaQualifiedName sequence = madeTable(ctx, sequenceOpId);
                // The generator options name the sequence by its schema and name, under the
                // sequence generator type.
                generator = new EntityInfo.ValueGeneratorDTO(Map.of(
                        SequenceValueGeneratorOptions.SCHEMA_PROPERTY, sequence.getSchema(),
                        SequenceValueGeneratorOptions.NAME_PROPERTY, sequence.getTable()), SequenceValueGenerator.TYPE);
            }
            // The entity is stored under schemaId with the resolved table's schema and name. The
            // last argument is null here, while promoteEntity passes its table set.
            EntityInfo e = new EntityInfo(entityId, name, description, implType, InfoUtils.mapToProps(props), null, null,
                    table.getSchema(), table.getTable(), pkColumn, idFieldId, generator, null);
            return List.of(insert(ctx, opId, PhysicalType.ENTITY, schemaId, e));
        });
    }

    /**
     * Stores a new entity on an existing table set.
     */
    public static OperationDefinition promoteEntity(String schemaId, String entityId, TableSetInfo tsi,
            EntityInfo.ValueGeneratorDTO generator, String pkColumn, String idFieldId, String implType, String name,
            String description, Map<String, String> props) {
        // The entity sits on the first table of the existing set, and tsi itself is stored with
        // it.
        return new OperationDefinition("promoteEntity", (ctx, opId) -> {
            DBTableInfo table = tsi.getTableInfos()[0];
            EntityInfo e = new EntityInfo(entityId, name, description, implType, InfoUtils.mapToProps(props), null, null,
                    table.getSchema(), table.getName(), pkColumn, idFieldId, generator, tsi);
            return List.of(insert(ctx, opId, PhysicalType.ENTITY, schemaId, e));
        });
    }

    /**
     * Same as the four-argument form with no table-renaming operation.
     */
    public static OperationDefinition updateEntity(String schemaId, AbstractEntityInfo oldInfo, AbstractEntityInfo newInfo) {
        return updateEntity(schemaId, oldInfo, newInfo, null);
    }

    /**
     * @param dependsOnOpId an earlier operation that renamed the table of the entity, or null
     */
    public static OperationDefinition updateEntity(String schemaId, AbstractEntityInfo oldInfo, AbstractEntityInfo newInfo,
            String dependsOnOpId) {
        // Runs at perform time, so the rename operation must have run earlier in the batch.
        return new OperationDefinition("updateEntity", (ctx, opId) -> {
            AbstractEntityInfo stored = newInfo;
            // Only an EntityInfo is moved to the renamed table; any other AbstractEntityInfo is
            // stored as given even when dependsOnOpId is set.
            if (dependsOnOpId != null && newInfo instanceof EntityInfo) {
                SchemaQualifiedName table = madeTable(ctx, dependsOnOpId);
                // updateTable returns an info pointing at the renamed table. Example: if the
                // rename reported schema S and name T2, the stored entity points at S.T2.
                stored = ((EntityInfo) newInfo).updateTable(table.getSchema(), table.getTable());
            }
            // The reported old item is the caller's oldInfo, not a fresh read of the store.
            return List.of(update(ctx, opId, PhysicalType.ENTITY, schemaId, oldInfo, stored));
        });
    }

    /**
     * Stores a field on existing columns.
     *
     * @param defaultValues not stored
     * @param unused1 not used
     * @param tableOpId the operation that made the table, or null
     * @param oracleText not stored
     * @param unused2 not used
     */
    public static OperationDefinition promoteField(String schemaId, String entityId, String fieldId, List<String> columns,
            List<Integer> jdbcTypes, List<?> defaultValues, Object unused1, String tableOpId, String name, String implType,
            int tableIndex, AbstractFieldInfo.Required required, List<Boolean> oracleText, Object unused2) {
        // Of the arguments, only fieldId, name, implType, required, columns and tableIndex reach
        // the stored field.
        return new OperationDefinition("promoteField", (ctx, opId) -> {
            // No x-attributes, owner or calculated template; the field is stored under the entity.
            FieldInfo f = new FieldInfo(fieldId, name, implType, required, null, null, null, 0, columns, tableIndex, null);
            return List.of(insert(ctx, opId, PhysicalType.FIELD, entityId, f));
        });
    }

    /**
     * Stores a field on the column made by an earlier operation.
     */
    public static OperationDefinition addField(String schemaId, String entityId, String fieldId, String columnOpId,
            String name, String implType, int tableIndex, AbstractFieldInfo.Required required, Map<String, String> xAttributes) {
        // Runs at perform time, so the column operation must have run earlier in the batch.
        return new OperationDefinition("addField", (ctx, opId) -> {
            List<String> columns = new ArrayList<>();
            // getChanges throws IllegalArgumentException when columnOpId was not performed.
            for (ModelChangeDescription c : ctx.getChanges(columnOpId)) {
                // Only COLUMN changes with a new item are taken. Those come from addColumnTo and
                // hold the column name, so the cast holds. If no such change is found, the field
                // is stored with an empty column list.
                if (c.getPhysicalType() == PhysicalType.COLUMN && c.getNewItem() != null) {
                    columns.add((String) c.getNewItem());
                }
            }
            FieldInfo f = new FieldInfo(fieldId, name, implType, required, null, InfoUtils.mapToProps(xAttributes), null, 0,
                    columns, tableIndex, null);
            return List.of(insert(ctx, opId, PhysicalType.FIELD, entityId, f));
        });
    }

    /**
     * Stores a field whose definition is made by its new type, such as an extension field, which has no column.
     */
    public static OperationDefinition addField(String schemaId, String entityId, AbstractFieldInfo<?> field) {
        // The caller's field info is stored under the entity exactly as given.
        return new OperationDefinition("addField", (ctx, opId) -> List.of(insert(ctx, opId, PhysicalType.FIELD, entityId, field)));
    }

    /**
     * Stores a calculated field, which has no column.
     */
    public static OperationDefinition addCalculatedField(String schemaId, String entityId, String fieldId, String name,
            String implType, int tableIndex, AbstractFieldInfo.Required required, Map<String, String> xAttributes,
            FieldInfo.Script script, List<String> fieldIds, List<FieldInfo.CalcFieldArgInfo> calcArgs, String owner) {
        // The column list is null and the calculation lives in the template built from script,
        // fieldIds and calcArgs.
        return new OperationDefinition("addCalculatedField", (ctx, opId) -> {
            FieldInfo f = new FieldInfo(fieldId, name, implType, required, null, InfoUtils.mapToProps(xAttributes), owner, 0,
                    null, tableIndex, FieldInfo.CalculatedTemplateInfo.createCalcTemplateInfo(script, fieldIds, calcArgs));
            return List.of(insert(ctx, opId, PhysicalType.FIELD, entityId, f));
        });
    }

    /**
     * Replaces a field's stored definition under its entity.
     */
    @SuppressWarnings("rawtypes")
    public static OperationDefinition updateField(String schemaId, String entityId, AbstractFieldInfo oldInfo,
            AbstractFieldInfo newInfo) {
        // Reports the caller's oldInfo as the old item and the re-read definition as the new one.
        return new OperationDefinition("updateField",
                (ctx, opId) -> List.of(update(ctx, opId, PhysicalType.FIELD, entityId, oldInfo, newInfo)));
    }

    /**
     * Removes the definition of a field; its column stays (see dropColumn).
     */
    @SuppressWarnings("rawtypes")
    public static OperationDefinition deleteField(String schemaId, String entityId, AbstractFieldInfo field) {
        // Only the item definition is removed, by the field's id.
        return new OperationDefinition("deleteField",
                (ctx, opId) -> List.of(delete(ctx, opId, PhysicalType.FIELD, entityId, field)));
    }

    /**
     * Reports the stored field as updated, so that its pick list is read again.
     */
    public static OperationDefinition updateFieldPickList(String entityId, String fieldId) {
        // Nothing is written. The change exists only so that its readers handle the field again.
        return new OperationDefinition("updateFieldPickList", (ctx, opId) -> {
            // The same stored object is reported as both old and new item; if the field is not
            // stored, both are null.
            ItemPersistentInfo field = ctx.readItem(fieldId);
            return List.of(new ModelChangeDescription(opId, ChangeType.UPDATE, MetaDataType.SCHEMA_ITEM, PhysicalType.FIELD,
                    entityId, field, field));
        });
    }

    // ---- relationships and data trees

    /**
     * Stores a relationship. The join table and foreign key operations only have to come earlier.
     */
    public static OperationDefinition addRelationship(String schemaId, String relationshipId, String name,
            String description, String implType, RelationshipInfo.RelationshipType type, String srcEntityId,
            String srcFieldId, String dstEntityId, String dstFieldId, String fkSchemaName, String fkName,
            RelationshipInfo.JoinTableDTO joinTable, String joinTableOpId, List<String> fkOpIds) {
        // Stores the item only; no DDL runs here.
        return new OperationDefinition("addRelationship", (ctx, opId) -> {
            RelationshipInfo r = new RelationshipInfo(relationshipId, name, description, implType, type, srcEntityId,
                    srcFieldId, dstEntityId, dstFieldId, fkSchemaName, fkName, joinTable, null);
            return List.of(insert(ctx, opId, PhysicalType.RELATIONSHIP, schemaId, r));
        });
    }

    /**
     * A new data tree starts with empty lists and only its root entity.
     */
    public static OperationDefinition addDataTree(String schemaId, String rootEntityId, String dataTreeId, String name,
            String implType, String description, Map<String, String> xAttributes) {
        return new OperationDefinition("addDataTree", (ctx, opId) -> {
            // Only the root entity is set; the four List.of() arguments leave the remaining
            // collections empty.
            DataTreeInfo dt = new DataTreeInfo(dataTreeId, name, description, implType, rootEntityId, List.of(),
                    InfoUtils.mapToProps(xAttributes), null, List.of(), List.of(), List.of());
            return List.of(insert(ctx, opId, PhysicalType.DATATREE, schemaId, dt));
        });
    }

    /**
     * Stores the schema's own definition (name, description, x-attributes); its items stay as they are.
     */
    public static OperationDefinition updateSchema(String schemaId, SchemaInfo oldInfo, SchemaInfo newInfo) {
        // The schema is the top item, so it is stored with a null parent.
        return new OperationDefinition("updateSchema",
                (ctx, opId) -> List.of(update(ctx, opId, PhysicalType.SCHEMA, null, oldInfo, newInfo)));
    }

    /**
     * Replaces a data tree's stored definition under the schema.
     */
    public static OperationDefinition updateDataTree(String schemaId, DataTreeInfo oldInfo, DataTreeInfo newInfo) {
        return new OperationDefinition("updateDataTree",
                (ctx, opId) -> List.of(update(ctx, opId, PhysicalType.DATATREE, schemaId, oldInfo, newInfo)));
    }

    // ---- user items

    /**
     * @param parentId the data tree, or the schema for a schema script
     */
    public static OperationDefinition addScript(String schemaId, String parentId, String scriptId, String name,
            String implType, String description, String xml, String owner) {
        // A script stored under a data tree or under the schema itself.
        return new OperationDefinition("addScript", (ctx, opId) -> {
            // The XML becomes the script's config, and the parent is set both in the info and as
            // the insert parent.
            ScriptInfo s = ScriptInfo.builder().setId(scriptId).setName(name).setImplType(implType)
                    .setDescription(description).setConfig(xml).setOwner(owner).setParentItemId(parentId).build();
            return List.of(insert(ctx, opId, PhysicalType.SCRIPT, parentId, s));
        });
    }

    /**
     * Stores a new view under its data tree.
     */
    public static OperationDefinition addView(String schemaId, String dataTreeId, String viewId, String name,
            String implType, String description, String config, String owner) {
        return new OperationDefinition("addView", (ctx, opId) -> {
            // The view's config string is stored as its configuration.
            ViewConfigInfo v = ViewConfigInfo.builder().setId(viewId).setName(name).setImplType(implType).setDescription(description).setConfig(config)
                    .setOwner(owner).setParentItemId(dataTreeId).build();
            return List.of(insert(ctx, opId, PhysicalType.VIEW, dataTreeId, v));
        });
    }

    /**
     * Replaces a view's stored definition under its data tree.
     */
    public static OperationDefinition updateView(String schemaId, String dataTreeId, ViewConfigInfo oldInfo,
            ViewConfigInfo newInfo) {
        return new OperationDefinition("updateView",
                (ctx, opId) -> List.of(update(ctx, opId, PhysicalType.VIEW, dataTreeId, oldInfo, newInfo)));
    }

    /**
     * Removes a view's stored definition by its id.
     */
    public static OperationDefinition deleteView(String schemaId, String dataTreeId, ViewConfigInfo view) {
        return new OperationDefinition("deleteView",
                (ctx, opId) -> List.of(delete(ctx, opId, PhysicalType.VIEW, dataTreeId, view)));
    }

    /**
     * @param xml the XML of the query expression
     */
    public static OperationDefinition addQuery(String schemaId, String dataTreeId, String queryId, String name,
            String implType, String description, String xml, String owner) {
        // The query XML is stored as the payload under the data tree.
        return new OperationDefinition("addQuery", (ctx, opId) -> {
            QueryInfo q = QueryInfo.builder().setId(queryId).setName(name).setImplType(implType)
                    .setDescription(description).setPayload(xml).setOwner(owner).setParentItemId(dataTreeId).build();
            return List.of(insert(ctx, opId, PhysicalType.QUERY, dataTreeId, q));
        });
    }

    /**
     * Replaces a query's stored definition under its data tree.
     */
    public static OperationDefinition updateQuery(String schemaId, String dataTreeId, QueryInfo oldInfo, QueryInfo newInfo) {
        return new OperationDefinition("updateQuery",
                (ctx, opId) -> List.of(update(ctx, opId, PhysicalType.QUERY, dataTreeId, oldInfo, newInfo)));
    }

    /**
     * Removes a query's stored definition by its id.
     */
    public static OperationDefinition deleteQuery(String schemaId, String dataTreeId, QueryInfo query) {
        return new OperationDefinition("deleteQuery",
                (ctx, opId) -> List.of(delete(ctx, opId, PhysicalType.QUERY, dataTreeId, query)));
    }

    /**
     * @param fieldId the field the values are of
     * @param values the values; stored as text
     */
    @SuppressWarnings("rawtypes")
    public static OperationDefinition addList(String schemaId, String fieldId, String listId, String name, String implType,
            String description, List values, String owner) {
        // Values are converted when the operation is performed, so changes made to the list before
        // then are stored.
        return new OperationDefinition("addList", (ctx, opId) -> {
            List<String> texts = new ArrayList<>();
            // Each value is stored as its toString text and nulls stay null: [1, null, 2.5]
            // becomes ["1", null, "2.5"].
            for (Object v : values) {
                texts.add(v == null ? null : v.toString());
            }
            ListInfo l = ListInfo.builder().setId(listId).setName(name).setImplType(implType).setDescription(description)
                    .setValues(texts).setOwner(owner).setParentItemId(fieldId).build();
            // A list is stored under its field.
            return List.of(insert(ctx, opId, PhysicalType.LIST, fieldId, l));
        });
    }

    /**
     * The parent is newInfo's own parent item id; the entityId argument is not used for it.
     */
    public static OperationDefinition updateList(String schemaId, String entityId, ListInfo oldInfo, ListInfo newInfo) {
        // The parent is read from newInfo when the operation is performed.
        return new OperationDefinition("updateList",
                (ctx, opId) -> List.of(update(ctx, opId, PhysicalType.LIST, newInfo.getParentItemId(), oldInfo, newInfo)));
    }

    /**
     * The parent reported is the list's parent item id, its field.
     */
    public static OperationDefinition deleteList(String listId, String entityId, ListInfo list) {
        return new OperationDefinition("deleteList",
                (ctx, opId) -> List.of(delete(ctx, opId, PhysicalType.LIST, list.getParentItemId(), list)));
    }

    /**
     * Stores an export template under its data tree.
     */
    public static OperationDefinition addExportTemplate(String schemaId, String dataTreeId, String templateId, String name,
            String implType, String description, String xml, String owner) {
        return new OperationDefinition("addExportTemplate", (ctx, opId) -> {
            // The XML is stored as the template's payload.
            ExportTemplateInfo t = ExportTemplateInfo.builder().setId(templateId).setName(name).setImplType(implType)
                    .setDescription(description).setPayload(xml).setOwner(owner).setParentItemId(dataTreeId).build();
            return List.of(insert(ctx, opId, PhysicalType.EXPORT_TEMPLATE, dataTreeId, t));
        });
    }

    /**
     * Replaces an export template's stored definition under its data tree.
     */
    public static OperationDefinition updateExportTemplate(String schemaId, String dataTreeId, ExportTemplateInfo oldInfo,
            ExportTemplateInfo newInfo) {
        return new OperationDefinition("updateExportTemplate",
                (ctx, opId) -> List.of(update(ctx, opId, PhysicalType.EXPORT_TEMPLATE, dataTreeId, oldInfo, newInfo)));
    }

    /**
     * Removes an export template's stored definition by its id.
     */
    public static OperationDefinition deleteExportTemplate(String schemaId, String dataTreeId, ExportTemplateInfo template) {
        return new OperationDefinition("deleteExportTemplate",
                (ctx, opId) -> List.of(delete(ctx, opId, PhysicalType.EXPORT_TEMPLATE, dataTreeId, template)));
    }

    /**
     * A python script has no name.
     */
    public static OperationDefinition addPythonScript(String schemaId, String dataTreeId, String scriptId, String implType,
            String description, String xml, String owner, String viewId) {
        // The view id is stored with the script, and no name is set.
        return new OperationDefinition("addPythonScript", (ctx, opId) -> {
            // The builder gets no name, matching the note that a python script has none.
            PythonScriptInfo p = PythonScriptInfo.builder().setId(scriptId).setImplType(implType)
                    .setDescription(description).setPayload(xml).setOwner(owner).setParentItemId(dataTreeId)
                    .setViewId(viewId).build();
            return List.of(insert(ctx, opId, PhysicalType.PYTHON_SCRIPT, dataTreeId, p));
        });
    }

    /**
     * Removes a python script's stored definition by its id.
     */
    public static OperationDefinition deletePythonScript(String schemaId, String dataTreeId, PythonScriptInfo script) {
        return new OperationDefinition("deletePythonScript",
                (ctx, opId) -> List.of(delete(ctx, opId, PhysicalType.PYTHON_SCRIPT, dataTreeId, script)));
    }

    /**
     * Replaces the sharing of a user item.
     */
    public static OperationDefinition setSharing(String schemaId, String itemId, DFSharing sharing) {
        // Changes only the sharing of the item, not its definition.
        return new OperationDefinition("setSharing", (ctx, opId) -> {
            // Read before the change so that the old state can be reported.
            ItemPersistentInfo old = ctx.readItem(itemId);
            ctx.setSharing(itemId, sharing);
            // Read again after setSharing so the new item shows the stored sharing. The physical
            // type comes from the stored item. If the item is not stored, old is null and typeOf
            // gives null.
            return List.of(new ModelChangeDescription(opId, ChangeType.UPDATE, MetaDataType.SCHEMA_ITEM, typeOf(old), null,
                    old, ctx.readItem(itemId)));
        });
    }

    // ---- whole definitions

    /**
     * Removes the stored definition of an item with everything below it; when itemId is the schema
     * id, the whole stored definition of the schema.
     */
    public static OperationDefinition deleteDFItemXMLMetaData(String schemaId, String parentId, String itemId) {
        // The id comparison decides between the two paths.
        return new OperationDefinition("deleteDFItemXMLMetaData", (ctx, opId) -> {
            // When the item id is the schema id, the whole schema definition is removed and only
            // the id is reported as the old item.
            if (itemId.equals(schemaId)) {
                ctx.deleteSchema();
                return List.of(new ModelChangeDescription(opId, ChangeType.DELETE, MetaDataType.SCHEMA_ITEM,
                        PhysicalType.SCHEMA, null, itemId, null));
            }
            // Read before deleting, because afterwards the definition can no longer be read for
            // the change record.
            ItemPersistentInfo old = ctx.readItem(itemId);
            // deleteItem also removes the items below the item and their sharing, as the Context
            // contract states.
            ctx.deleteItem(itemId);
            // A missing item gives a null old item and a null physical type.
            return List.of(new ModelChangeDescription(opId, ChangeType.DELETE, MetaDataType.SCHEMA_ITEM, typeOf(old),
                    parentId, old, null));
        });
    }

    /**
     * Drops every metadata table of the database.
     */
    public static OperationDefinition dropMetaDataTables() {
        // Removes every metadata table of the database.
        return new OperationDefinition("dropMetaDataTables", (ctx, opId) -> {
            ctx.dropMetaDataTables();
            // Reports no changes.
            return List.of();
        });
    }

    // ---- helpers

    private static String qualified(String dbSchema, String name) {
        // qualified(null, "T") gives "T" and qualified("APP", "T") gives "APP.T".
        return dbSchema == null ? name : dbSchema + "." + name;
    }

    /**
     * Adds the column of the definition ("TYPE ...") to the table ("schema.table").
     */
    private static ModelChangeDescription addColumnTo(OperationDefinition.Context ctx, String opId, String table,
            String column, String definition) {
        // The table argument is already qualified; the definition follows the column name.
        ctx.executeDDL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        // The parent is the table string and the new item the bare column name, which is what
        // addField collects.
        return new ModelChangeDescription(opId, ChangeType.CREATE, MetaDataType.DB_ITEM, PhysicalType.COLUMN, table, null,
                column);
    }

    /**
     * Drops the column of the table ("schema.table").
     */
    private static ModelChangeDescription dropColumnOf(OperationDefinition.Context ctx, String opId, String table,
            String column) {
        // Shared by dropColumn and dropChemTermsColumn.
        ctx.executeDDL("ALTER TABLE " + table + " DROP COLUMN " + column);
        // The dropped column is the old item.
        return new ModelChangeDescription(opId, ChangeType.DELETE, MetaDataType.DB_ITEM, PhysicalType.COLUMN, table, column,
                null);
    }

    /**
     * Every table-level change carries a SchemaQualifiedName as its new item, even a DELETE, so
     * madeTable can pick it up.
     */
    private static ModelChangeDescription tableChange(String opId, ChangeType type, String dbSchema, String table) {
        // A table-level change has no parent and no old item.
        return new ModelChangeDescription(opId, type, MetaDataType.DB_ITEM, PhysicalType.TABLE, null, null,
                new SchemaQualifiedName(dbSchema, table));
    }

    /**
     * @return the table or sequence an earlier operation made or renamed
     */
    private static SchemaQualifiedName madeTable(OperationDefinition.Context ctx, String opId) {
        // getChanges throws IllegalArgumentException for an operation that was not performed.
        for (ModelChangeDescription c : ctx.getChanges(opId)) {
            // The first change whose new item is a SchemaQualifiedName wins. For
            // addJCCIndexToStdTable that is the indexed table, because it is listed before the
            // index table.
            if (c.getNewItem() instanceof SchemaQualifiedName) {
                return (SchemaQualifiedName) c.getNewItem();
            }
        }
        // Reached, for example, when the id belongs to an item operation such as addField, whose
        // changes carry no SchemaQualifiedName.
        throw new IllegalArgumentException("Operation " + opId + " made no table");
    }

    /**
     * Maps a stored item to its physical type by checking its class against each item type in
     * turn.
     */
    private static PhysicalType typeOf(ItemPersistentInfo item) {
        // A null item matches no instanceof test.
        if (item instanceof AbstractEntityInfo) {
            return PhysicalType.ENTITY;
        } else if (item instanceof AbstractFieldInfo) {
            return PhysicalType.FIELD;
        } else if (item instanceof RelationshipInfo) {
            return PhysicalType.RELATIONSHIP;
        } else if (item instanceof DataTreeInfo) {
            return PhysicalType.DATATREE;
        } else if (item instanceof ScriptInfo) {
            return PhysicalType.SCRIPT;
        } else if (item instanceof ViewConfigInfo) {
            return PhysicalType.VIEW;
        } else if (item instanceof QueryInfo) {
            return PhysicalType.QUERY;
        } else if (item instanceof ListInfo) {
            return PhysicalType.LIST;
        } else if (item instanceof ExportTemplateInfo) {
            return PhysicalType.EXPORT_TEMPLATE;
        } else if (item instanceof PythonScriptInfo) {
            return PhysicalType.PYTHON_SCRIPT;
        }
        // Reached for null and for any other item class, so callers then report a null physical
        // type.
        return null;
    }

    /**
     * Stores a new item definition under its parent.
     */
    private static ModelChangeDescription insert(OperationDefinition.Context ctx, String opId, PhysicalType type,
            String parentId, ItemPersistentInfo item) {
        // Inserted before the read-back, so the change carries the stored form of the item rather
        // than the caller's object.
        ctx.insertItem(type, parentId, item);
        // A CREATE has no old item.
        return new ModelChangeDescription(opId, ChangeType.CREATE, MetaDataType.SCHEMA_ITEM, type, parentId, null,
                ctx.readItem(item.getId()));
    }

    /**
     * Writes the new definition and reports it.
     */
    private static ModelChangeDescription update(OperationDefinition.Context ctx, String opId, PhysicalType type,
            String parentId, ItemPersistentInfo oldItem, ItemPersistentInfo newItem) {
        // The old item is taken from the caller and is not read from the store, so it is exactly
        // what the caller passed.
        ctx.updateItem(type, parentId, newItem);
        // The new definition is read back by its id after the write.
        return new ModelChangeDescription(opId, ChangeType.UPDATE, MetaDataType.SCHEMA_ITEM, type, parentId, oldItem,
                ctx.readItem(newItem.getId()));
    }

    /**
     * Removes an item definition and reports it.
     */
    private static ModelChangeDescription delete(OperationDefinition.Context ctx, String opId, PhysicalType type,
            String parentId, ItemPersistentInfo item) {
        // Deletion goes by id only; the caller's item becomes the reported old item.
        ctx.deleteItem(item.getId());
        // A DELETE has no new item.
        return new ModelChangeDescription(opId, ChangeType.DELETE, MetaDataType.SCHEMA_ITEM, type, parentId, item, null);
    }
}
