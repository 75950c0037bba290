/*
 * Reads the primary keys of the detail rows linked to one master row through a relationship, using
 * a parameterized SELECT. The create factory works out which end of the relationship is the
 * master. It resolves the two tables, the value handlers for the key and link columns, and the
 * detail entity's row filter. If the relationship has an M-to-N capability, it also resolves a
 * join table and its column names. createPreparedStatmentSql picks a query shape by relationship
 * type, and the ListRetriever from createListRetriever runs that SQL with the master id bound,
 * mapping each row through the detail PK handler and converting it with the detail id field's
 * convertor.
 */
package com.im.df.impl.db.query.relational;

import com.chemaxon.dif.db.support.SQLFilterProperty;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.dml.SQLElementFactory;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.db.dml.SQLSelectStatement;
import com.im.commons.db.dml.SQLWhereClauseCompositeElement;
import com.im.commons.db.dml.SQLWhereClauseTermElement;
import com.im.commons.db.dml.SortColumn;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DBRelationshipMtoN;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.DBSchemaUtilities;
import com.im.df.impl.db.dao.DifDaoUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.openide.util.NbBundle;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;

/**
 * Executes a select statement to read the primary keys of a `detail' table
 * given a particular primary key in the `master' table.
 */
public final class MasterDetailSelectIdStatement {

    /**
     * Written to only when a master id is bound, at FINE level.
     */
    private static final Logger LOG = Logger.getLogger(MasterDetailSelectIdStatement.class.getName());


    /**
     * Both tables come from DifDaoUtils.tableForEntity with index 0, for the master entity and the
     * detail entity.
     */
    private final TableDefinition masterTable;
    private final TableDefinition detailTable;

    /**
     * The master PK handler supplies the columns that are compared with the bound id, and binds
     * that id. The detail PK handler supplies the selected columns and the row mapper.
     */
    private final DBValueHandler masterPKValueHandler;
    private final DBValueHandler detailPKValueHandler;

    /**
     * Handlers for the relationship field at each end. create requires both to have the same
     * number of columns, because every join pairs them by position.
     */
    private final DBValueHandler masterFKValueHandler;
    private final DBValueHandler detailFKValueHandler;

    /**
     * Taken from the detail entity's id field and applied to every raw key read back from the
     * database.
     */
    private final DFDataConvertor detailPkFieldConvertor;

    /**
     * Chooses which SQL shape createPreparedStatmentSql builds.
     */
    private final DFRelationship.Type type;
    private final boolean forward;

    /**
     * Set only when the relationship has a DBRelationshipMtoN capability, otherwise all three are
     * null. For a reverse direction the capability's source and destination column lists are
     * swapped.
     */
    private final TableDefinition joinTable;
    private final String[] srcColumnNames;
    private final String[] destColumnNames;

    private final boolean masterKeyEqualsPK;
    private final boolean detailKeyEqualsPK;
    /**
     * SQL text from SQLFilterProperty for the detail entity. A null or empty value adds no
     * condition.
     */
    private final String rowFilter;

    /**
     * Passed to every SQLElementFactory and used for the fetch size.
     */
    private final DBDatabaseInfo dbInfo;

    private MasterDetailSelectIdStatement(TableDefinition masterTable, TableDefinition detailTable,
            DBValueHandler masterPKValueHandler, DBValueHandler detailPKValueHandler,
            DBValueHandler masterFKValueHandler, DBValueHandler detailFKValueHandler,

            DFDataConvertor detailPkFieldConvertor,
            TableDefinition joinTable,
            String[] srcColumnNames,
            String[] destColumnNames,
            DFRelationship.Type type, boolean forward, String rowFilter, DBDatabaseInfo dbInfo) {
        this.masterTable = masterTable;
        this.detailTable = detailTable;

        this.masterPKValueHandler = masterPKValueHandler;
        this.detailPKValueHandler = detailPKValueHandler;
        this.masterFKValueHandler = masterFKValueHandler;
        this.detailFKValueHandler = detailFKValueHandler;

        this.detailPkFieldConvertor = detailPkFieldConvertor;

        this.joinTable = joinTable;
        this.srcColumnNames = srcColumnNames;
        this.destColumnNames = destColumnNames;
        this.type = type;
        this.forward = forward;
        this.rowFilter = rowFilter;
        this.dbInfo = dbInfo;

        // Compares the column name arrays in order. For example, master PK {ID} and master FK {ID}
        // give true, so the detail query can test the detail FK columns against the bound id and
        // skip the master table.
        masterKeyEqualsPK = Arrays.deepEquals(
                masterFKValueHandler.getColumnNames(), masterPKValueHandler.getColumnNames());
        detailKeyEqualsPK = Arrays.deepEquals(
                detailFKValueHandler.getColumnNames(), detailPKValueHandler.getColumnNames());
    }

    /**
     * Entities are matched by identity (==). If both ends belong to masterEty, the source end is
     * treated as the master because that branch is tested first. Throws IllegalArgumentException
     * when neither end belongs to masterEty, or when the two ends have different column counts.
     */
    public static MasterDetailSelectIdStatement create(DFEntity masterEty, DFRelationship.Direction dir) {
        DFField srcField = dir.getSrcField();
        DFField destField = dir.getDestField();

        DFEntity srcEty = srcField.getEntity();
        DFEntity destEty = destField.getEntity();
        DFEntity detailEty = null;
        DFField detailField = null;
        DFField masterFK = null;

        DFRelationship.Type type = dir.getType();
        boolean forward = dir.isForward();
        DFRelationship rel = dir.getOwner();

        if (srcEty == masterEty) {
            detailEty = destEty;
            detailField = destField;
            masterFK = srcField;
        } else if (destEty == masterEty) {
            detailEty = srcEty;
            detailField = srcField;
            masterFK = destField;
        } else {
            throw new IllegalArgumentException(
                    NbBundle.getMessage(MasterDetailSelectIdStatement.class,
                            "EXC_relNotCorrespondEntity"));
        }

        // The detail side is always the opposite end from the master, as chosen by the branch
        // above.
        TableDefinition masterTable = new TableDefinition(DifDaoUtils.tableForEntity(masterEty, 0));
        TableDefinition detailTable = new TableDefinition(DifDaoUtils.tableForEntity(detailEty, 0));

        DBValueHandler masterPKValueHandler = DBSchemaUtilities.valueHandlerForField(masterEty.getIdField());
        DBValueHandler masterFKValueHandler = DBSchemaUtilities.valueHandlerForField(masterFK);
        DBValueHandler detailPKValueHandler = DBSchemaUtilities.valueHandlerForField(detailEty.getIdField());
        DBValueHandler detailFKValueHandler = DBSchemaUtilities.valueHandlerForField(detailField);

        DFDataConvertor detailPkFieldConvertor = detailEty.getIdField().getConvertor();
        // Read once here, so later changes to the entity's filter are not seen by this instance.
        String rowFilter = SQLFilterProperty.getFilterForItem(detailEty);
        // Later joins pair master and detail FK columns by index, so unequal counts would leave
        // columns unmatched.
        if (masterFKValueHandler.getColumnNames().length != detailFKValueHandler.getColumnNames().length) {
            throw new IllegalArgumentException(
                    NbBundle.getMessage(MasterDetailSelectIdStatement.class,
                            "EXC_relHaveSameNumOfColsAtEachEnd"));
        }

        // A null result means the relationship has no join table.
        DBRelationshipMtoN relMtoN = DIFUtilities.findCapability(rel, DBRelationshipMtoN.class);

        TableDefinition joinTable = null;
        String[] srcColumnNames = null;
        String[] destColumnNames = null;

        if (relMtoN != null) {
            joinTable = new TableDefinition(
                    new SchemaQualifiedName(relMtoN.getJoinTableSchema(), relMtoN.getJoinTableName()));

            // An empty array used only to fix the element type for toArray.
            String[] s = new String[0];
            // Keeps srcColumnNames on the direction's source side and destColumnNames on its
            // destination side.
            if (dir.isForward()) {
                srcColumnNames = relMtoN.getSrcColumnNames().toArray(s);
                destColumnNames = relMtoN.getDestColumnNames().toArray(s);
            } else {
                destColumnNames = relMtoN.getSrcColumnNames().toArray(s);
                srcColumnNames = relMtoN.getDestColumnNames().toArray(s);
            }
        }

        return new MasterDetailSelectIdStatement(masterTable, detailTable,
                masterPKValueHandler, detailPKValueHandler,
                masterFKValueHandler, detailFKValueHandler,
                detailPkFieldConvertor,
                joinTable, srcColumnNames, destColumnNames,
                type, forward, rowFilter,
                DBSchemaUtilities.findDBInfo(masterEty));
    }

    /**
     * In both shapes the master PK comparisons are terms with no value. MyPreparedStatementCreator
     * supplies the master id for them when the statement is prepared. A null or EMPTY sort leaves
     * out ORDER BY.
     */
    public String createPreparedStatmentSql(SortDirective sort) {
        String sql;
        switch (type) {
            case ONE_TO_ONE:
            case MANY_TO_ONE:
            case ONE_TO_MANY:
                sql = createDetailQueryPreparedStatmentSql(sort);
                break;
            case MANY_TO_MANY:
                sql = createManyToManyPreparedStatmentSql(sort);
                break;
            // Any relationship type other than the four listed fails here, not in create.
            default:
                throw new IllegalStateException(
                        NbBundle.getMessage(MasterDetailSelectIdStatement.class,
                                "EXC_typeCurrUnsupp", new Object[]{type}));
        }
        return sql;
    }

    /**
     * Selects the detail PK columns and ANDs together the join between detail and master, the row
     * filter, and one equality term per master PK column. The detail table is always joined to the
     * master table, even when the master FK equals its PK.
     */
    private String createManyToManyPreparedStatmentSql(SortDirective sort) {

        SQLElementFactory sqlf = new SQLElementFactory(dbInfo);

        SQLSelectStatement stmt = sqlf.createSelectStatement();

        for (int i = 0; i < detailPKValueHandler.getColumnNames().length; i++) {
            stmt.addSelectElement(sqlf.createSelectColumn(detailTable,
                    detailPKValueHandler.getColumnNames()[i],
                    detailPKValueHandler.getColumnJdbcTypes()[i], SQLJoin.NO_JOIN));
        }

        // Without a join table the detail FK columns are joined straight to the master FK columns.
        if (joinTable == null) {
            stmt.addWhereClauseElement(
                    SQLElementFactory.createAndClause(
                            new SQLJoin(new SQLJoin.Path(
                                    tableColumns(detailTable,
                                            detailFKValueHandler.getColumnNames()),
                                    tableColumns(masterTable,
                                            masterFKValueHandler.getColumnNames())))),
                    SQLWhereClauseCompositeElement.Type.AND);

        } else {
            // The path lists the detail FK, master FK, join-table destination and join-table
            // source columns, in that order. SQLJoin.Path decides how they are linked.
            stmt.addWhereClauseElement(
                    SQLElementFactory.createAndClause(
                            new SQLJoin(new SQLJoin.Path(
                                    tableColumns(detailTable,
                                            detailFKValueHandler.getColumnNames()),
                                    tableColumns(masterTable,
                                            masterFKValueHandler.getColumnNames()),
                                    tableColumns(joinTable, destColumnNames),
                                    tableColumns(joinTable, srcColumnNames)))),
                    SQLWhereClauseCompositeElement.Type.AND);

        }

        // Process any row filter:
        if (!Strings.isNullOrEmpty(rowFilter)) {
            stmt.addWhereClauseElement(
                    sqlf.createWhereClauseFreeformElement(detailTable, rowFilter),
                    SQLWhereClauseCompositeElement.Type.AND);
        }

        // Each master PK column gets its own EQUALS term, so a composite key of two columns adds
        // two ANDed terms.
        for (int i = 0; i < masterPKValueHandler.getColumnNames().length; i++) {
            stmt.addWhereClauseElement(sqlf.createWhereClauseTermElement(
                    sqlf.createTableColumn(masterTable, masterPKValueHandler.getColumnNames()[i],
                            masterPKValueHandler.getColumnJdbcTypes()[i]),
                    SQLWhereClauseTermElement.SQL_OPERATORS.EQUALS),
                    SQLWhereClauseCompositeElement.Type.AND);
        }

        if (sort != null && sort != SortDirective.EMPTY) {
            stmt.getOrderByClause().addColumns(createSortColumns(sort));
        }

        return stmt.generateSql();
    }

    /**
     * Every column is built with Types.OTHER. Only the table and the column name come from the
     * arguments.
     */
    private static List<? extends TableColumn> tableColumns(TableDefinition table, String... columns) {
        List<TableColumn> tableColumns = Lists.newArrayList();
        for (String column : columns) {
            tableColumns.add(new TableColumn(table, column, Types.OTHER));
        }
        return tableColumns;
    }

    /**
     * Used for one-to-one, many-to-one and one-to-many relationships. The SELECT list and row
     * filter are the same as in the many-to-many shape, but the master table is joined only when
     * the master FK differs from the master PK.
     */
    private String createDetailQueryPreparedStatmentSql(SortDirective sort) {
        SQLElementFactory sqlf = new SQLElementFactory(dbInfo);

        SQLSelectStatement stmt = sqlf.createSelectStatement();

        for (int i = 0; i < detailPKValueHandler.getColumnNames().length; i++) {
            stmt.addSelectElement(sqlf.createSelectColumn(detailTable,
                    detailPKValueHandler.getColumnNames()[i],
                    detailPKValueHandler.getColumnJdbcTypes()[i], SQLJoin.NO_JOIN));
        }

        // Process any row filter:
        if (!Strings.isNullOrEmpty(rowFilter)) {
            stmt.addWhereClauseElement(
                    sqlf.createWhereClauseFreeformElement(detailTable, rowFilter),
                    SQLWhereClauseCompositeElement.Type.AND);
        }

        // Here the detail FK holds the master's PK values, so its columns are compared directly
        // with the bound id. For example, a detail FK {MASTER_ID} gives one term on detail
        // MASTER_ID.
        if (masterKeyEqualsPK) {
            for (int i = 0; i < detailFKValueHandler.getColumnNames().length; i++) {
                stmt.addWhereClauseElement(sqlf.createWhereClauseTermElement(sqlf.createTableColumn(
                        detailTable, detailFKValueHandler.getColumnNames()[i],
                        detailFKValueHandler.getColumnJdbcTypes()[i]),
                        SQLWhereClauseTermElement.SQL_OPERATORS.EQUALS),
                        SQLWhereClauseCompositeElement.Type.AND);

            }
        } else {
            // The master FK is not the PK, so detail rows are reached by joining detail FK to
            // master FK column by column. The master row is then picked by its PK columns.
            ImmutableList.Builder<TableColumn> detailFKColumns = ImmutableList.builder();
            ImmutableList.Builder<TableColumn> masterFKColumns = ImmutableList.builder();

            for (int i = 0; i < detailFKValueHandler.getColumnNames().length; i++) {
                detailFKColumns.add(sqlf.createTableColumn(detailTable, detailFKValueHandler.getColumnNames()[i],
                        detailFKValueHandler.getColumnJdbcTypes()[i]));
                masterFKColumns.add(sqlf.createTableColumn(masterTable, masterFKValueHandler.getColumnNames()[i],
                        masterFKValueHandler.getColumnJdbcTypes()[i]));
            }
            SQLJoin join = new SQLJoin(new SQLJoin.Path(detailFKColumns.build(), masterFKColumns.build()));
            stmt.addWhereClauseElement(SQLElementFactory.createAndClause(join),
                    SQLWhereClauseCompositeElement.Type.AND);

            for (int i = 0; i < masterPKValueHandler.getColumnNames().length; i++) {
                stmt.addWhereClauseElement(sqlf.createWhereClauseTermElement(
                        sqlf.createTableColumn(masterTable, masterPKValueHandler.getColumnNames()[i],
                                masterPKValueHandler.getColumnJdbcTypes()[i]),
                        SQLWhereClauseTermElement.SQL_OPERATORS.EQUALS),
                        SQLWhereClauseCompositeElement.Type.AND);
            }
        }

        if (sort != null && sort != SortDirective.EMPTY) {
            stmt.getOrderByClause().addColumns(createSortColumns(sort));
        }

        return stmt.generateSql();
    }

    /**
     * Each call returns a new retriever. Its JdbcTemplate is created on the first execute.
     */
    public ListRetriever createListRetriever(DataSource ds) {
        return new SpringJdbcDaoImpl(ds);
    }

    /**
     * For each sort item, the field's DBFieldCapability gives the sort column names and a matching
     * ascending flag per column. Names that the capability's table info does not know are dropped,
     * so the result can be shorter than the names listed, or empty.
     */
    @SuppressWarnings("unchecked")
    private static SortColumn[] createSortColumns(SortDirective sort) {
        List<SortColumn> list = Lists.newArrayList();
        for (SortDirective.Item s : sort.getSorts()) {
            DBFieldCapability cap = DIFUtilities.findCapability(s.getField(), DBFieldCapability.class);
            String[] names = cap.getSortColumnNames(s.isAscending());
            boolean[] flags = cap.getSortColumnsAscDesc(s.isAscending());
            // Checked only when assertions are enabled. Without it, a shorter flags array would
            // fail on indexing further down.
            assert names.length == flags.length : "Expecting the same number of elements, but got:  names = " + Arrays.asList(names) + " flags = " + Arrays.asList(new boolean[][]{flags});

            for (int i = 0; i < names.length; i++) {
                DBColInfo ci = cap.getTableInfo().getColumn(names[i]);
                if (ci != null) {
                    list.add(new SortColumn(new TableColumn(
                            new TableDefinition(cap.getTableInfo()),
                            names[i], Types.OTHER), flags[i]));
                }
            }
        }
        return list.toArray(new SortColumn[list.size()]);
    }

    /** Retrieves the detail primary keys belonging to a master primary key. */
    public interface ListRetriever {

        /**
         * Returns the detail keys in the database's order, or in the sort's order when one is
         * given.
         */
        public List<? extends Comparable<?>> execute(Comparable<?> masterId, SortDirective sort);
    }

    /**
     * An inner class, so it reads the outer statement's handlers and convertor.
     */
    private final class SpringJdbcDaoImpl implements ListRetriever {

        private JdbcTemplate jt;
        private DataSource dataSource;

        SpringJdbcDaoImpl(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        private JdbcTemplate getJdbcTemplate() {
            // Created once and reused on later calls.
            if (jt == null) {
                jt = new JdbcTemplate(dataSource);
            }
            return jt;
        }

        private RowMapper getRowMapper() {
            return detailPKValueHandler.createRowMapper();
        }

        @Override
        public List<? extends Comparable<?>> execute(Comparable<?> id, SortDirective sort) {
            // The SQL is rebuilt on every call because the sort can differ between calls.
            PreparedStatementCreator psc = new MyPreparedStatementCreator(id, sort, masterPKValueHandler);
            List<Object> values = getJdbcTemplate() //execute the statement, get raw column values from the db
                    .query(psc, getRowMapper());
            List<Comparable<?>> results = new ArrayList<>(values.size());
            for (Object value : values) {
                //coerce the key to a Comparable, as is desired by the signature of the method
                //called
                results.add((Comparable<?>) detailPkFieldConvertor.convert(value, null));
            }
            return results;
        }
    }

    /**
     * Builds the SQL, prepares it on the connection Spring provides, and binds the id.
     */
    private final class MyPreparedStatementCreator implements PreparedStatementCreator {

        private final Comparable<?> id;
        private final SortDirective sort;
        private final DBValueHandler handler;

        public MyPreparedStatementCreator(Comparable<?> id, SortDirective sort, DBValueHandler handler) {
            this.id = id;
            this.sort = sort;
            this.handler = handler;
        }

        @Override
        public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
            String sql = createPreparedStatmentSql(sort);
            PreparedStatement stmt = connection.prepareStatement(sql);
            // The fetch size comes from the database type reported by dbInfo.
            stmt.setFetchSize(dbInfo.getDBType().getPreferedFetchSize());
            LOG.log(Level.FINE, "Setting ID {0} as param {1}",
                    new Object[]{id, 1});
            // The handler receives parameter index 1 as its only index. The handler passed in by
            // SpringJdbcDaoImpl is the master PK handler.
            handler.bindVariable(stmt, id, new int[]{1});
            return stmt;
        }
    }
}
