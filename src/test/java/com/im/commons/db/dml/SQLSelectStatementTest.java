/*
 * Builds SELECT statements from SQLElementFactory elements, checks the generated SQL and runs it
 * on a Derby database. setUp fills that database with persons, pets and a friendship link table.
 * Each query selects detail ids joined to a master and binds the master key as its only parameter.
 * It then reads the ids back through DefaultDBValueHandler instances made by handler, while run
 * does the prepare, bind and mapping.
 */
package com.im.commons.db.dml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.im.commons.db.DerbyDatabasePlatform;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.columnhandling.impl.DefaultDBValueHandler;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Statements built as MasterDetailSelectIdStatement builds them, run on Derby.
 */
class SQLSelectStatementTest {

    @TempDir
    Path dir;

    private BaseDataSource ds;
    private DerbyDatabasePlatform platform;
    private JdbcTemplate jt;
    private SQLElementFactory sqlf;

    @BeforeEach
    void setUp() {
        Properties props = new Properties();
        props.setProperty("database.url", "jdbc:derby:" + dir.resolve("db") + ";create=true");
        // A plain BaseDataSource with only the URL set, made without a factory, is enough for
        // Derby.
        ds = new BaseDataSource();
        ds.setConnectionProperties(props);
        platform = new DerbyDatabasePlatform(ds);
        jt = platform.getJdbcTemplate();
        sqlf = new SQLElementFactory(platform.getDBInfo());
        jt.execute("CREATE TABLE PERSON (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(20), ACTIVE SMALLINT)");
        jt.execute("CREATE TABLE PET (ID VARCHAR(10) NOT NULL PRIMARY KEY, OWNER_ID INTEGER, NAME VARCHAR(20))");
        jt.execute("CREATE TABLE FRIENDS (SRC_ID INTEGER, DST_ID INTEGER)");
        jt.update("INSERT INTO PERSON VALUES (1, 'ann', 1), (2, 'bob', 1), (3, 'cid', 0), (4, 'dan', 1)");
        jt.update("INSERT INTO PET VALUES ('p1', 1, 'rex'), ('p2', 2, 'tom'), ('p3', 1, 'ace')");
        // Person 1 has friends 2, 3 and 4, and person 3 is inactive, which the many-to-many test
        // filters out.
        jt.update("INSERT INTO FRIENDS VALUES (1, 2), (1, 3), (1, 4), (2, 1)");
    }

    @AfterEach
    void tearDown() throws Exception {
        ds.close();
    }

    @Test
    void oneToManyJoinsTheMasterAndBindsItsKey() {
        // Detail and master are separate table definitions. The expected SQL shows the detail,
        // used first in the select list, as T0 and the master as T1.
        TableDefinition master = new TableDefinition(new SchemaQualifiedName("APP", "PERSON"));
        TableDefinition detail = new TableDefinition(new SchemaQualifiedName("APP", "PET"));
        SQLSelectStatement stmt = sqlf.createSelectStatement();
        stmt.addSelectElement(sqlf.createSelectColumn(detail, "ID", Types.VARCHAR, SQLJoin.NO_JOIN));
        // The join path pairs detail.OWNER_ID with master.ID and becomes T0.OWNER_ID = T1.ID.
        stmt.addWhereClauseElement(SQLElementFactory.createAndClause(new SQLJoin(new SQLJoin.Path(
                List.of(sqlf.createTableColumn(detail, "OWNER_ID", Types.INTEGER)),
                List.of(sqlf.createTableColumn(master, "ID", Types.INTEGER))))),
                SQLWhereClauseCompositeElement.Type.AND);
        // An EQUALS term with no value renders as the placeholder T1.ID = ?, which run fills.
        stmt.addWhereClauseElement(sqlf.createWhereClauseTermElement(
                sqlf.createTableColumn(master, "ID", Types.INTEGER), SQLWhereClauseTermElement.SQL_OPERATORS.EQUALS),
                SQLWhereClauseCompositeElement.Type.AND);
        // the sort column comes with a table definition of its own, as from the field's table info
        stmt.getOrderByClause().addColumns(new SortColumn(new TableColumn(
                new TableDefinition(platform.buildTableInfo("APP", "PET", null, null)), "NAME", Types.OTHER), true));

        String sql = stmt.generateSql();
        // The sort column's table definition is a different object, yet it is rendered with the
        // detail's alias T0.
        assertEquals("SELECT T0.ID FROM APP.PET T0, APP.PERSON T1 WHERE (T0.OWNER_ID = T1.ID AND T1.ID = ?)"
                + " ORDER BY T0.NAME ASC", sql);
        DBValueHandler<Integer> masterPK = handler("ID", Types.INTEGER, Integer.class, Integer.class);
        DBValueHandler<String> detailPK = handler("ID", Types.VARCHAR, String.class, String.class);
        // Person 1 owns p1 (rex) and p3 (ace). Sorting ascending by name gives ace then rex, hence
        // p3 before p1.
        assertEquals(List.of("p3", "p1"), run(sql, masterPK, 1, detailPK));
    }

    @Test
    void manyToManyOnOneTableUsesTwoAliasesAndTheRowFilter() {
        TableDefinition master = new TableDefinition(new SchemaQualifiedName("APP", "PERSON"));
        // Master and detail are both PERSON but are distinct definitions, so each gets its own
        // alias.
        TableDefinition detail = new TableDefinition(new SchemaQualifiedName("APP", "PERSON"));
        TableDefinition join = new TableDefinition(new SchemaQualifiedName("APP", "FRIENDS"));
        SQLSelectStatement stmt = sqlf.createSelectStatement();
        stmt.addSelectElement(sqlf.createSelectColumn(detail, "ID", Types.INTEGER, SQLJoin.NO_JOIN));
        // The four-list path goes through FRIENDS, with detail.ID meeting DST_ID and master.ID
        // meeting SRC_ID.
        stmt.addWhereClauseElement(SQLElementFactory.createAndClause(new SQLJoin(new SQLJoin.Path(
                List.of(new TableColumn(detail, "ID", Types.OTHER)), List.of(new TableColumn(master, "ID", Types.OTHER)),
                List.of(new TableColumn(join, "DST_ID", Types.OTHER)), List.of(new TableColumn(join, "SRC_ID", Types.OTHER))))),
                SQLWhereClauseCompositeElement.Type.AND);
        // The freeform text names T0 directly, so it relies on the detail receiving the first
        // alias.
        stmt.addWhereClauseElement(sqlf.createWhereClauseFreeformElement(detail, "T0.ACTIVE = 1"),
                SQLWhereClauseCompositeElement.Type.AND);
        stmt.addWhereClauseElement(sqlf.createWhereClauseTermElement(
                sqlf.createTableColumn(master, "ID", Types.INTEGER), SQLWhereClauseTermElement.SQL_OPERATORS.EQUALS),
                SQLWhereClauseCompositeElement.Type.AND);
        stmt.getOrderByClause().addColumns(new SortColumn(new TableColumn(
                new TableDefinition(new SchemaQualifiedName("APP", "PERSON")), "NAME", Types.OTHER), false));

        String sql = stmt.generateSql();
        // a Long key on an INTEGER column: bound and read back through the value classes
        DBValueHandler<Long> pk = handler("ID", Types.INTEGER, Long.class, Integer.class);
        // The friends of 1 are 2, 3 and 4. cid (3) is inactive, which leaves bob (2) and dan (4),
        // and sorting descending by name puts dan before bob, so 4 comes before 2.
        assertEquals(List.of(4L, 2L), run(sql, pk, 1L, pk));
    }

    /**
     * Builds a one-column handler whose value class may differ from the column class, as with a
     * Long key on an INTEGER column.
     */
    private <T> DBValueHandler<T> handler(String column, int jdbcType, Class<T> valueClass, Class<?> columnClass) {
        return new DefaultDBValueHandler<>(new String[]{column}, new int[]{jdbcType},
                new DBDatabaseInfo.ColumnSQLType[]{DBDatabaseInfo.ColumnSQLType.forType(jdbcType, null)},
                valueClass, new Class[]{columnClass}, platform.getDBInfo());
    }

    /**
     * Prepares the statement and binds the master key at parameter index 1 through the master
     * handler. Every row is then mapped with the detail handler's row mapper.
     */
    private <M, D> List<D> run(String sql, DBValueHandler<M> masterPK, M id, DBValueHandler<D> detailPK) {
        return jt.query(con -> {
            PreparedStatement ps = con.prepareStatement(sql);
            // The fetch size comes from the database type's preferred value.
            ps.setFetchSize(platform.getDBInfo().getDBType().getPreferedFetchSize());
            masterPK.bindVariable(ps, id, new int[]{1});
            return ps;
        }, detailPK.createRowMapper());
    }
}
