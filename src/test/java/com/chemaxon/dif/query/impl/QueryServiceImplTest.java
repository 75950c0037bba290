/*
 * Tests the query service against a real Derby table of six rows, using three hand-made fields,
 * two of which share the ID column. The find helper builds a query definition for the ID field
 * with a given expression and sort, then runs it on the service. Conditions on the field EVEN_ID
 * are expected to be handled in memory; EvenIdsTranslator shows that kind of work by keeping only
 * even ids and passing each one to the early results consumer. The SQL part narrows the rows
 * first, and the in-memory part then filters what it found.
 */
package com.chemaxon.dif.query.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.chemaxon.dif.db.api.NoConvertor;
import com.chemaxon.dif.query.api.CalculatedFieldQueryDefinition;
import com.chemaxon.dif.query.api.NonSqlQueryDefinition;
import com.chemaxon.dif.query.api.QueryDefinitionBuilder;
import com.chemaxon.dif.query.builders.QueryDefinitionBuilders;
import com.chemaxon.dif.query.spi.SQLTranslator;
import com.google.common.base.Optional;
import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.EarlyResultsConsumer;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.SortDirective;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The query service finds the ids of rows of a Derby table: SQL conditions in the WHERE clause,
 * sorted, and in-memory conditions over what the SQL found.
 */
class QueryServiceImplTest {

    @TempDir
    Path dir;

    private QueryServiceImpl service;
    private DFField id;
    private DFField code;
    private DFField evenId;

    @BeforeEach
    void setUp() {
        DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db") + ";create=true");
        JdbcTemplate jdbc = new JdbcTemplate(ds);
        jdbc.execute("CREATE TABLE APP.ITEMS (ID INT PRIMARY KEY, CODE VARCHAR(10))");
        // Ids 1 to 6 get the codes in order, so code a is on ids 1, 3, 4 and 6, code b on 2, and
        // code c on 5.
        String[] codes = {"a", "b", "a", "a", "c", "a"};
        for (int i = 0; i < codes.length; i++) {
            jdbc.update("INSERT INTO APP.ITEMS VALUES (?, ?)", i + 1, codes[i]);
        }
        service = new QueryServiceImpl(ds);
        DBTableInfo table = new DBTableInfo("APP", "ITEMS");
        id = field("ID", "ID", Types.INTEGER, table);
        code = field("CODE", "CODE", Types.VARCHAR, table);
        // A third field on the same ID column, named differently so a translator can pick out its
        // conditions.
        evenId = field("EVEN_ID", "ID", Types.INTEGER, table);
    }

    @Test
    void findsIdsMatchingEqualsAndInListSortedDescending() {
        // The list excludes 4, and code a keeps 1, 3 and 6. Sorted descending, that gives 6, 3, 1,
        // and the early consumer must receive the same ids in the same order.
        DFTermExpression expr = DFTermsFactory.createExprAndOr(Operators.AND, List.of(
                DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST, id, null, 1, 2, 3, 5, 6),
                DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, code, null, "a")), null);
        List<Comparable<?>> early = new ArrayList<>();

        List<?> found = find(expr, SortDirective.create(id, false), early::add);

        assertEquals(List.of(6, 3, 1), found);
        assertEquals(found, early);
    }

    @Test
    void orAndNotNullAndAllData() {
        // Code b gives id 2, and the AND branch gives id 5 because its code c is not null; sorted
        // ascending, that is 2, 5.
        DFTermExpression expr = DFTermsFactory.createExprAndOr(Operators.OR, List.of(
                DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, code, null, "b"),
                DFTermsFactory.createExprAndOr(Operators.AND, List.of(
                        DFTermsFactory.createFieldOperatorValueExpr(Operators.NOT_NULL, code, null),
                        DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, id, null, 5)), null)), null);

        assertEquals(List.of(2, 5), find(expr, SortDirective.create(id, true), null));
        assertEquals(List.of(1, 2, 3, 4, 5, 6), find(DFTermExpression.ALL_DATA, SortDirective.create(id, true), null));
        // An IN_LIST condition with no values gives no ids.
        assertEquals(List.of(), find(DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST, id, null),
                SortDirective.EMPTY, null));
    }

    @Test
    void inMemoryConditionFiltersTheSqlResultAndAloneGetsEarlyResults() {
        // Code a selects 1, 3, 4 and 6 in SQL, and the EVEN_ID condition leaves 4 and 6. Sorted
        // descending, that is 6, 4, and the early results come from the in-memory filter.
        DFTermExpression expr = DFTermsFactory.createExprAndOr(Operators.AND, List.of(
                DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, code, null, "a"),
                DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, evenId, null, true)), null);
        List<Comparable<?>> early = new ArrayList<>();

        assertEquals(List.of(6, 4), find(expr, SortDirective.create(id, false), early::add));
        assertEquals(List.of(6, 4), early);

        // The same two conditions joined by OR instead of AND are expected to throw
        // UnsupportedOperationException.
        DFTermExpression inOr = DFTermsFactory.createExprAndOr(Operators.OR, List.of(expr.getOperands().get(0),
                expr.getOperands().get(1)), null);
        assertThrows(UnsupportedOperationException.class, () -> find(inOr, SortDirective.EMPTY, null));
    }

    /**
     * The consumer may be null; only the tests that check early results pass one.
     */
    private List<?> find(DFTermExpression expr, SortDirective sort, EarlyResultsConsumer consumer) {
        QueryDefinitionBuilder builder = QueryDefinitionBuilders.create(new DBDatabaseInfo(DBType.DERBY));
        builder.setResultField(id);
        builder.setExpression(expr);
        builder.setSort(sort);
        builder.setEnvironment(DFEnvironmentRO.DEV_NULL);
        // Uses the fetch size the builder prefers; the query definition carries the expression,
        // the sort and the result field.
        return service.find(builder.build(), builder.getPreferredFetchSize(), 0, consumer,
                DFEnvironmentRO.DEV_NULL.getFeedback());
    }

    /**
     * A field kept in one column of the table; it is its own DBFieldCapability.
     */
    private static DFField field(String name, String column, int jdbcType, DBTableInfo table) {
        // The column proxy answers only its name and JDBC type, and any other call throws, so a
        // test fails at once if the service asks for more.
        DBFieldCapability.DBColumn col = (DBFieldCapability.DBColumn) Proxy.newProxyInstance(
                QueryServiceImplTest.class.getClassLoader(), new Class<?>[]{DBFieldCapability.DBColumn.class},
                (p, m, args) -> switch (m.getName()) {
                    case "getColumnName" -> column;
                    case "getJdbcType" -> jdbcType;
                    default -> throw new UnsupportedOperationException(m.getName());
                });
        // The field proxy implements DBFieldCapability as well, so the field is its own
        // capability. It has an empty capability list and no entity.
        return (DFField) Proxy.newProxyInstance(QueryServiceImplTest.class.getClassLoader(),
                new Class<?>[]{DFField.class, DBFieldCapability.class}, (p, m, args) -> switch (m.getName()) {
                    // Equality and hash are by identity, so each field equals only itself.
                    case "equals" -> p == args[0];
                    case "hashCode" -> System.identityHashCode(p);
                    case "toString", "getId", "getName" -> name;
                    case "getColumns" -> List.of(col);
                    case "getTableInfo" -> table;
                    case "getConvertor" -> NoConvertor.getInstance();
                    case "getCapabilities" -> List.of();
                    case "getEntity" -> null;
                    default -> throw new UnsupportedOperationException(m.getName());
                });
    }

    /**
     * Takes the conditions on the field EVEN_ID: in memory, it keeps the even ids.
     */
    public static final class EvenIdsTranslator implements SQLTranslator {

        @Override
        public ExpressionType accept(DFTermExpression expr) {
            // NON_SQL only when the expression's field is named EVEN_ID; a null field or any other
            // name gives UNKNOWN.
            DFField field = DFTermExpressions.getField(expr);
            return field != null && "EVEN_ID".equals(field.getName()) ? ExpressionType.NON_SQL : ExpressionType.UNKNOWN;
        }

        @Override
        public NonSqlQueryDefinition createQuery(DFTermExpression expr) {
            return new CalculatedFieldQueryDefinition() {
                @Override
                public List<? extends Comparable<?>> filterIds(List<? extends Comparable<?>> ids, DFFeedback feedback,
                        Optional<EarlyResultsConsumer> erc) {
                    // Keeps the even ids in the order given, for example 6, 3, 1 becomes 6. The
                    // cast holds because ids from the ID column arrive as Integer.
                    List<Comparable<?>> even = ids.stream().filter(i -> ((Integer) i) % 2 == 0).collect(Collectors.toList());
                    // Each kept id is passed to the early results consumer.
                    even.forEach(i -> erc.get().addNewResult(i));
                    return even;
                }

                @Override
                public List<? extends Comparable<?>> findIds(DFFeedback feedback, Optional<EarlyResultsConsumer> erc) {
                    // This condition cannot produce ids alone; it can only narrow ids found by
                    // SQL.
                    throw new UnsupportedOperationException();
                }
            };
        }
    }
}
